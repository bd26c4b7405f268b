/*
 * Writes a TrackInfo reply for one AudioItem into Audio540204's track info fields and opens dialog
 * 2, after removing dialog 3 and clearing the info task.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540204_TrackInfoListener implements TrackInfoListener {
    final Audio540204 outer;
    final AudioItem item;

    Audio540204_TrackInfoListener(Audio540204 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null reply leaves artist, album and year empty; title and description always come from
        // the item.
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
        // The pending item is cleared after the scroll reset and after showingTrackInfo is set,
        // right before showDialog(2).
        this.outer.clearPendingItem();
        this.outer.showDialog(2);
    }
}
