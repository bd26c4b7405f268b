/*
 * Forwards a StreamInfoTask result with its item to showTrackInfo, and records the url on one of
 * two error codes.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540237_StreamInfoListener implements StreamInfoTask.ResultListener {
  final Audio540237 audio;
  final AudioItem item;
  
  Audio540237_StreamInfoListener(Audio540237 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo streamInfo) {
    this.audio.showTrackInfo(this.item, streamInfo);
  }
  
  /**
   * The value stored is the url argument; every other code is ignored.
   */
  @Override
  public final void onError(String url, int code) {
    // only error codes -3 and -1 are remembered
    if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
      this.audio.lastBadHtml = url;
  }
}
