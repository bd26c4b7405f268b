package com.velvino.lguklaprojectoffln;

final class Audio540204_TrackInfoListener implements TrackInfoListener {
    final Audio540204 this$0;
    final AudioItem val$item;

    Audio540204_TrackInfoListener(Audio540204 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null info, only title and description are filled; artist, album and year become
        // empty strings.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearPendingItem();
        // Every track info field is set before showDialog(2) is called.
        this.this$0.showDialog(2);
    }
}
