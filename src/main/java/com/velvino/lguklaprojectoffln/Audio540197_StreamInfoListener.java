/*
 * Holds the activity and one item for a StreamInfoTask callback: onResult hands the StreamInfo and
 * the item to showTrackInfoDialog, while onError writes its url argument to lastBadHtml only for
 * the NOT_STATUS or NO_BODY codes.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540197_StreamInfoListener implements StreamInfoTask.ResultListener
{
  final Audio540197 audio;
  final AudioItem item;
  
  Audio540197_StreamInfoListener(Audio540197 paramAudio540197, AudioItem audioItem)
  {
    this.audio = paramAudio540197;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(StreamInfo paramLoadResult)
  {
    this.audio.showTrackInfoDialog(this.item, paramLoadResult);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the response text. Other codes leave lastBadHtml unchanged.
    if ((code == StreamInfoTask.NOT_STATUS) || (code == StreamInfoTask.NO_BODY))
      this.audio.lastBadHtml = url;
  }
}
