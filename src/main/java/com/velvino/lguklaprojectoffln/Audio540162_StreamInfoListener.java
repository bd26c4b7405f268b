/*
 * Callback for the stream status lookup of one Audio540162 item. A result goes straight to
 * showTrackInfo with the item given at construction.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540162_StreamInfoListener implements StreamInfoTask.ResultListener {
   final com.velvino.lguklaprojectoffln.Audio540162 audio;
   final AudioItem item;

   Audio540162_StreamInfoListener(com.velvino.lguklaprojectoffln.Audio540162 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamInfo info) {
      audio.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Only these two codes record the name. Any other error is ignored.
      if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
         // The stored value is the failing URL passed to onError.
         audio.lastBadHtml = url;
      }

   }
}
