package com.velvino.lguklaprojectoffln;

final class Audio540197$16 implements Downloader.ResultListener
{
  final Audio540197 audio;
  final AudioItem item;
  
  Audio540197$16(Audio540197 paramAudio540197, AudioItem paramAudioItem)
  {
    this.audio = paramAudio540197;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    Audio540197.access$3300(this.audio, this.item, paramLoadResult);
  }
  
  @Override
  public final void onResponse(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the response text. Other codes leave lastBadHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
