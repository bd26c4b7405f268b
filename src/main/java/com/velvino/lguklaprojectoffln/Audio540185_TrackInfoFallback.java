package com.velvino.lguklaprojectoffln;

// Creates an anonymous implementation of Runnable that shows the track info dialog without fetched track details
final class Audio540185_TrackInfoFallback implements Runnable {
  final Audio540185 this$0;
  final AudioItem val$audioItem;
  
  Audio540185_TrackInfoFallback(Audio540185 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as a callback with null track info: dialog 3 goes away and dialog 2 shows the
    // title and description only.
    this$0.removeDialog(3);
    this$0.clearInfoTask();
    this$0.resetTrackInfoScroll();
    this$0.trackInfoTitle = val$audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    // The description comes from the audio item, not from fetched details.
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.clearPendingInfoItem();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
