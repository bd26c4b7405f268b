/*
 * Passes one AudioItem's StreamInfoTask outcome to Audio540207: a result goes to showTrackInfo
 * with the item, and only NOT_STATUS or NO_BODY errors store their url in lastBadHtml.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540207_StreamInfoListener implements StreamInfoTask.ResultListener {
   final Audio540207 outer;
   final AudioItem item;

   Audio540207_StreamInfoListener(Audio540207 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(StreamInfo result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
         this.outer.lastBadHtml = url;
      }

   }
}
