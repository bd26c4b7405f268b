/*
 * Runnable fixed to one Audio540155 screen and item. It drops the screen's lookup task and pending
 * item so a later request starts fresh, then opens dialog 2 scrolled to the top.
 */
package com.velvino.lguklaprojectoffln;

/**
 * Run method that sets track info from the audio item alone and shows dialog.
 */
final class Audio540155_TrackInfoFallback implements Runnable {
    final Audio540155 outer;
    final AudioItem item;

    Audio540155_TrackInfoFallback(final Audio540155 audio540155, final AudioItem audioItem) {
        this.outer = audio540155;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // removeDialog dismisses and forgets the progress dialog, so the next showDialog(3)
        // creates and prepares it again.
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
