package com.velvino.lguklaprojectoffln;

final class Audio540207_TrackInfoFallback implements Runnable {
   final Audio540207 this$1;
   final AudioItem val$item;

   Audio540207_TrackInfoFallback(Audio540207 this$1, AudioItem item) {
      this.this$1 = this$1;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same result as a null TrackInfo: only the title and description come from the item.
      this.this$1.removeDialog(3);
      this.this$1.clearPendingTask();
      this.this$1.clearPendingItem();
      this.this$1.trackInfoTitle = this.val$item.title;
      this.this$1.trackInfoArtist = "";
      this.this$1.trackInfoAlbum = "";
      this.this$1.trackInfoYear = "";
      this.this$1.trackInfoShoutcast = "";
      this.this$1.trackInfoDescription = this.val$item.description;
      this.this$1.resetTrackInfoScroll();
      this.this$1.trackInfoShowing = true;
      // trackInfoShowing is set before the dialog is shown.
      this.this$1.showDialog(2);
   }
}
