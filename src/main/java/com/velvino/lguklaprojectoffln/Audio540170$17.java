package com.velvino.lguklaprojectoffln;

/**
 * Fills the track-info fields for the captured item, then shows dialog 2 after removing dialog 3.
 */
final class Audio540170$17 implements TrackInfoListener {
    final Audio540170 this$0;
    final AudioItem val$a;

    Audio540170$17(Audio540170 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.mTrackInfoTitle = this.val$a.title;
        // Without info, artist, album and year become empty strings, so the views never get null.
        if (info != null) {
            this.this$0.mTrackInfoArtist = info.artist;
            this.this$0.mTrackInfoAlbum = info.album;
            this.this$0.mTrackInfoYear = info.year;
        } else {
            this.this$0.mTrackInfoArtist = "";
            this.this$0.mTrackInfoAlbum = "";
            this.this$0.mTrackInfoYear = "";
        }
        this.this$0.mTrackInfoShoutcast = "";
        this.this$0.mTrackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.mShowingTrackInfo = true;
        // Prepared only after every field is set, so the dialog reflects this track.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
