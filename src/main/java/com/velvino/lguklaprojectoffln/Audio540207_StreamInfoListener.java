package com.velvino.lguklaprojectoffln;

final class Audio540207_StreamInfoListener implements StreamInfoTask.ResultListener {
   final Audio540207 this$1;
   final AudioItem val$item;

   Audio540207_StreamInfoListener(Audio540207 this$1, AudioItem item) {
      this.this$1 = this$1;
      this.val$item = item;
   }

   @Override
   public final void onResult(StreamInfo result) {
      // Hands the captured item and the result to the enclosing activity.
      this.this$1.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep their HTML; any other code leaves the previous lastBadHtml in
      // place.
      if(code == -3 || code == -1) {
         this.this$1.lastBadHtml = html;
      }

   }
}
