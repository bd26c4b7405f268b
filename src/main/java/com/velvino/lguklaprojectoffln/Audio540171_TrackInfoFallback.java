package com.velvino.lguklaprojectoffln;

final class Audio540171_TrackInfoFallback implements Runnable {
    final Audio540171 this$0;
    final AudioItem val$a;

    Audio540171_TrackInfoFallback(Audio540171 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    /**
     * Same end state as a null trackInfo, except resetTrackInfoScroll runs before the fields are set
     * instead of after.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearInfoTask();
        this.this$0.resetTrackInfoScroll();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.clearPendingInfoItem();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
