/*
 * Shows Audio540170's dialog 2 from the item alone, with the same field values a null lookup
 * result gives in Audio540170_TrackInfoListener.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540170_TrackInfoFallback implements Runnable {
    final Audio540170 outer;
    final AudioItem item;

    Audio540170_TrackInfoFallback(Audio540170 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3, the info task and the pending item are all cleared before the fields are set;
        // artist, album, year and shoutcast become empty.
        this.outer.removeDialog(3);
        this.outer.clearInfoTask();
        this.outer.clearPendingInfoItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
