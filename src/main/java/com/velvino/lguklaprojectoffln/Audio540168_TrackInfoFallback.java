/*
 * Runnable fixed to one Audio540168 screen and item. It first removes dialog 3 and clears the
 * screen's task and pending item so a later request starts fresh. It then sets the fields and
 * marks the info as showing, scrolled to the top.
 */
package com.velvino.lguklaprojectoffln;

/**
 * Opens dialog 2 showing only the item's title and description; every other track-info field is
 * cleared.
 */
final class Audio540168_TrackInfoFallback implements Runnable {
    final AudioItem audioItem;
    final Audio540168 outer;

    Audio540168_TrackInfoFallback(Audio540168 activity, AudioItem audioitem) {
        outer = activity;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3 as well as dismissing it, so its next showDialog builds
        // it again.
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.clearPendingInfoItem();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
