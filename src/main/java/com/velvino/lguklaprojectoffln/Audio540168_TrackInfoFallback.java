package com.velvino.lguklaprojectoffln;

/**
 * Opens dialog 2 showing only the item's title and description; every other track-info field is
 * cleared.
 */
final class Audio540168_TrackInfoFallback implements Runnable {
    final AudioItem val$audioItem;
    final Audio540168 this$0;

    Audio540168_TrackInfoFallback(Audio540168 activity, AudioItem audioitem) {
        this$0 = activity;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.clearPendingInfoItem();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
