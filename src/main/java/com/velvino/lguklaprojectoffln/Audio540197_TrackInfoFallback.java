package com.velvino.lguklaprojectoffln;

final class Audio540197_TrackInfoFallback implements Runnable
{
  final Audio540197 audio;
  final AudioItem item;
  
  Audio540197_TrackInfoFallback(Audio540197 paramAudio540197, AudioItem audioItem)
  {
    this.audio = paramAudio540197;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as a null reply in the track info callback, except resetTrackInfoScroll runs before the
    // fields are filled.
    this.audio.removeDialog(3);
    this.audio.clearInfoTask();
    this.audio.resetTrackInfoScroll();
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album and year are always blank here, because this path has no track info.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.clearPendingInfoItem();
    this.audio.trackInfoShowing = true;
    this.audio.showDialog(2);
  }
}
