package com.velvino.lguklaprojectoffln;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left empty.
 */
final class Audio540170$18 implements Runnable {
    final Audio540170 this$0;
    final AudioItem val$a;

    Audio540170$18(Audio540170 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.mTrackInfoTitle = this.val$a.title;
        this.this$0.mTrackInfoArtist = "";
        this.this$0.mTrackInfoAlbum = "";
        this.this$0.mTrackInfoYear = "";
        this.this$0.mTrackInfoShoutcast = "";
        this.this$0.mTrackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.mShowingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
