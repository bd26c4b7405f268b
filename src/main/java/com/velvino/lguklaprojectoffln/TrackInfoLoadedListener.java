/*
 * Listener that copies looked-up artist, album and year, or blanks when none were found, into an
 * Audio540246 along with the item's title and description, then shows dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio540246 audio;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio540246 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null lookup result leaves artist, album and year empty, which matches what
        // ShowTrackInfoRunnable shows.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is cleared on both paths, since this listener never supplies it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoItem();
        audio.showDialog(2);
    }
}
