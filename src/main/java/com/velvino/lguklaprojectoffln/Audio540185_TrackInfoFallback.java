package com.velvino.lguklaprojectoffln;

// Creates an anonymous implementation of Runnable that shows the track info dialog without fetched track details
final class Audio540185_TrackInfoFallback implements Runnable {
  final Audio540185 outer;
  final AudioItem audioItem;
  
  Audio540185_TrackInfoFallback(Audio540185 activity, AudioItem audioItem)
  {
    outer = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as a callback with null track info: dialog 3 goes away and dialog 2 shows the
    // title and description only.
    outer.removeDialog(3);
    outer.clearInfoTask();
    outer.resetTrackInfoScroll();
    outer.trackInfoTitle = audioItem.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    // The description comes from the audio item, not from fetched details.
    outer.trackInfoDescription = audioItem.description;
    outer.clearPendingInfoItem();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
