package com.velvino.lguklaprojectoffln;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio540170_TrackInfoFallback implements Runnable {
    final Audio540170 this$0;
    final AudioItem val$a;

    Audio540170_TrackInfoFallback(Audio540170 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearInfoTask();
        this.this$0.clearPendingInfoItem();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
