/*
 * Runnable that shows an AudioItem's own title and description in the track-info fields of an
 * Audio540246, with no looked-up metadata, and then swaps dialog 3 for dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio540246 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio540246 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearTrackInfoItem();
        // Artist, album and year are always cleared.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        // The shoutcast field is blanked as well, so no value left over from a previous track is
        // shown.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
