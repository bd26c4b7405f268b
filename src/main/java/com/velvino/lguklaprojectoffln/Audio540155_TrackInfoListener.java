/*
 * Receives the tag lookup result for one Audio540155 item. Title and description come from the
 * item, artist, album and year from the result, and the shoutcast text is blanked. The scroll
 * reset, showingTrackInfo and the cleared pending item all come before dialog 2 opens. The owner's
 * task reference is cleared first, so a new lookup can be stored.
 */
package com.velvino.lguklaprojectoffln;

/**
 * Callback that sets track info and shows dialog using TrackInfo.
 */
final class Audio540155_TrackInfoListener implements TrackInfoListener {
    final Audio540155 outer;
    final AudioItem item;

    Audio540155_TrackInfoListener(final Audio540155 audio540155, final AudioItem audioItem) {
        this.outer = audio540155;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The labels are set before showDialog(2), so the dialog opens with the new values.
        this.outer.removeDialog(3);
        this.outer.clearInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null result stands for tags that could not be read; the three tag fields then become
        // empty strings rather than keeping an earlier track's values.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.clearPendingInfoItem();
        this.outer.showDialog(2);
    }
}
