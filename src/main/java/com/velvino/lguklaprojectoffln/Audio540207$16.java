package com.velvino.lguklaprojectoffln;

final class Audio540207$16 implements Downloader.ResultListener {
   final Audio540207 this$1;
   final AudioItem val$item;

   Audio540207$16(Audio540207 this$1, AudioItem item) {
      this.this$1 = this$1;
      this.val$item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      // Hands the captured item and the result to the enclosing activity.
      Audio540207.access$3300(this.this$1, this.val$item, result);
   }

   @Override
   public final void onHtml(String html, int code) {
      // Only codes -3 and -1 keep their HTML; any other code leaves the previous lastBadHtml in
      // place.
      if(code == -3 || code == -1) {
         this.this$1.lastBadHtml = html;
      }

   }
}
