package com.velvino.lguklaprojectoffln;

final class Audio540208_TrackInfoFallback
        implements Runnable {
    final Audio540208 this$0;
    final AudioItem val$item;

    Audio540208_TrackInfoFallback(Audio540208 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This shows the item's own title and description with blank artist, album, year and
        // shoutcast. Fields are reset before updateTrackInfoViews so that stale values are not
        // shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoViews();
        this.this$0.startRefreshSpinner();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
