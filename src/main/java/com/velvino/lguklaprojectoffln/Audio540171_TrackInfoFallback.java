/*
 * Fills the activity's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank. It first closes dialog 3 and clears the info task, and then shows dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540171_TrackInfoFallback implements Runnable {
    final Audio540171 outer;
    final AudioItem item;

    Audio540171_TrackInfoFallback(Audio540171 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Same end state as a null trackInfo, except resetTrackInfoScroll runs before the fields are set
     * instead of after.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearInfoTask();
        this.outer.resetTrackInfoScroll();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.clearPendingInfoItem();
        // Set only after every field is filled and the pending item is cleared, so the flag is
        // already true when dialog 2 opens.
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
