package com.velvino.lguklaprojectoffln;

/**
 * Fills the track-info fields for the captured item, then shows dialog 2 after removing dialog 3.
 */
final class Audio540170_TrackInfoListener implements TrackInfoListener {
    final Audio540170 this$0;
    final AudioItem val$a;

    Audio540170_TrackInfoListener(Audio540170 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearInfoTask();
        this.this$0.trackInfoTitle = this.val$a.title;
        // Without info, artist, album and year become empty strings, so the views never get null.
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
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        // Prepared only after every field is set, so the dialog reflects this track.
        this.this$0.clearPendingInfoItem();
        this.this$0.showDialog(2);
    }
}
