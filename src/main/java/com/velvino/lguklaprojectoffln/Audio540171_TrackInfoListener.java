/*
 * Fills Audio540171's track-info fields from a TrackInfo lookup and the item, then opens dialog 2;
 * it sets trackInfoLoaded true before the scroll reset and the dialog.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540171_TrackInfoListener implements TrackInfoListener {
    final Audio540171 outer;
    final AudioItem item;

    Audio540171_TrackInfoListener(Audio540171 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year; title and description always come
        // from the item.
        if(trackInfo != null) {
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
        // The pending item is cleared before the flag is set.
        this.outer.clearPendingInfoItem();
        this.outer.trackInfoLoaded = true;
        this.outer.resetTrackInfoScroll();
        this.outer.showDialog(2);
    }
}
