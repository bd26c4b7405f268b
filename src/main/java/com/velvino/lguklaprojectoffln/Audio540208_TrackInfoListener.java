package com.velvino.lguklaprojectoffln;

final class Audio540208_TrackInfoListener
        implements TrackInfoListener {
    final Audio540208 this$0;
    final AudioItem val$item;

    Audio540208_TrackInfoListener(Audio540208 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set before
        // updateTrackInfoViews reads them.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year so that values from a previously shown
        // item do not remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshSpinner();
        this.this$0.showDialog(2);
    }
}
