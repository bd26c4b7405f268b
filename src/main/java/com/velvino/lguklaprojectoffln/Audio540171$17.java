package com.velvino.lguklaprojectoffln;

final class Audio540171$17 implements TrackInfoListener {
    final Audio540171 this$0;
    final AudioItem val$a;

    Audio540171$17(Audio540171 activity, AudioItem item) {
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
        Audio540171.access$5300(this.this$0);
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
        Audio540171.access$5100(this.this$0);
        this.this$0.trackInfoLoaded = true;
        Audio540171.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
