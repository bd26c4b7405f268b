/*
 * Runnable that shows track info dialog 2 when no metadata is available for the item. It uses only
 * the item's title and description.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540204_TrackInfoFallback implements Runnable {
    final Audio540204 outer;
    final AudioItem item;

    Audio540204_TrackInfoFallback(Audio540204 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Clears the task and the pending item before the fields change, in the same way
        // Audio540204_TrackInfoListener does.
        this.outer.clearTrackInfoTask();
        this.outer.clearPendingItem();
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
