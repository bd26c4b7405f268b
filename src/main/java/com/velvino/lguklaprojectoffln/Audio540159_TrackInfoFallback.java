/*
 * Fills Audio540159's track-info fields from the item alone and opens dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540159_TrackInfoFallback implements Runnable {
    final Audio540159 audio;
    final AudioItem audioItem;

    Audio540159_TrackInfoFallback(Audio540159 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, and the task and pending item are cleared, before any field is
        // written.
        audio.removeDialog(3);
        audio.clearInfoTask();
        audio.clearPendingInfoItem();
        audio.trackInfoTitle = audioItem.title;
        // No fetched data exists here, so these three are blanked rather than left holding an
        // earlier item's values.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
