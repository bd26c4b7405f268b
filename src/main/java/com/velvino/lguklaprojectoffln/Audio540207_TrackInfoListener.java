package com.velvino.lguklaprojectoffln;

final class Audio540207_TrackInfoListener implements TrackInfoListener {
   final Audio540207 this$1;
   final AudioItem val$item;

   Audio540207_TrackInfoListener(Audio540207 this$1, AudioItem item) {
      this.this$1 = this$1;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$1.removeDialog(3);
      this.this$1.clearPendingTask();
      this.this$1.trackInfoTitle = this.val$item.title;
      // When there is no track info, the fields are set to empty strings instead of null.
      if(trackInfo != null) {
         this.this$1.trackInfoArtist = trackInfo.artist;
         this.this$1.trackInfoAlbum = trackInfo.album;
         this.this$1.trackInfoYear = trackInfo.year;
      } else {
         this.this$1.trackInfoArtist = "";
         this.this$1.trackInfoAlbum = "";
         this.this$1.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared for this kind of item.
      this.this$1.trackInfoShoutcast = "";
      this.this$1.trackInfoDescription = this.val$item.description;
      this.this$1.resetTrackInfoScroll();
      this.this$1.trackInfoShowing = true;
      this.this$1.clearPendingItem();
      // Every trackInfo field is set before showDialog(2), so the dialog is built from these
      // values.
      this.this$1.showDialog(2);
   }
}
