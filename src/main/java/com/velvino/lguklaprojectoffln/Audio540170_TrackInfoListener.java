/*
 * Applies a TrackInfo lookup result for one item to Audio540170: it closes dialog 3, clears the
 * task, fills the track-info fields and opens dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540170_TrackInfoListener implements TrackInfoListener {
    final Audio540170 outer;
    final AudioItem item;

    Audio540170_TrackInfoListener(Audio540170 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.clearInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // When info is null, artist, album and year become empty strings; title and description
        // come from the item either way.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // The pending item is cleared last, just before dialog 2.
        this.outer.clearPendingInfoItem();
        this.outer.showDialog(2);
    }
}
