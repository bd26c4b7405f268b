package com.velvino.lguklaprojectoffln;

final class Audio540171_TrackInfoListener implements TrackInfoListener {
    final Audio540171 this$0;
    final AudioItem val$a;

    Audio540171_TrackInfoListener(Audio540171 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    /**
     * Closes dialog 3, fills the activity's track-info fields and shows dialog 2. A null trackInfo
     * gives empty artist, album and year, while the title and description still come from the
     * item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearInfoTask();
        this.this$0.trackInfoTitle = this.val$a.title;
        if(trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.clearPendingInfoItem();
        this.this$0.trackInfoLoaded = true;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showDialog(2);
    }
}
