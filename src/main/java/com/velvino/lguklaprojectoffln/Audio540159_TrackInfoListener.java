/*
 * Handles a TrackInfo lookup for one item of Audio540159: it closes dialog 3, clears the task,
 * fills the track-info fields and opens dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540159_TrackInfoListener implements TrackInfoListener {
    final Audio540159 audio;
    final AudioItem audioItem;

    Audio540159_TrackInfoListener(Audio540159 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearInfoTask();
        audio.trackInfoTitle = audioItem.title;
        // A null trackInfo gives empty artist, album and year; the title and description always
        // come from the item, never from trackInfo.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingInfoItem();
        audio.showDialog(2);
    }
}
