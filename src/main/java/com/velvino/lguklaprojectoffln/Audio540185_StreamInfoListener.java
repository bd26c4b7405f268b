/*
 * Receives a StreamInfoTask outcome for one Audio540185 item: a result is shown through
 * showTrackInfo with audioItem.
 */
package com.velvino.lguklaprojectoffln;

// Creates an anonymous implementation of StreamInfoTask.ResultListener
final class Audio540185_StreamInfoListener implements StreamInfoTask.ResultListener {
  final Audio540185 outer;
  final AudioItem audioItem;
  
  Audio540185_StreamInfoListener(Audio540185 activity, AudioItem audioItem)
  {
    outer = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only these two codes keep the url in lastBadHtml; any other error is dropped and nothing is
    // shown.
    if ((code == StreamInfoTask.NOT_STATUS) || (code == StreamInfoTask.NO_BODY)) {
      outer.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onResult(StreamInfo result)
  {
    outer.showTrackInfo(audioItem, result);
  }
}
