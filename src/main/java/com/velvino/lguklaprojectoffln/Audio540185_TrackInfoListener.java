package com.velvino.lguklaprojectoffln;

// Creates an anonymous implementation of TrackInfoCallback
final class Audio540185_TrackInfoListener implements TrackInfoListener {
    final Audio540185 this$0;
    final AudioItem val$audioItem;
    
    Audio540185_TrackInfoListener(Audio540185 activity, AudioItem audioItem)
    {
      this$0 = activity;
      val$audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed before dialog 2 is shown.
      this$0.removeDialog(3);
      this$0.clearInfoTask();
      this$0.trackInfoTitle = val$audioItem.title;
      // Without track info, the artist, album and year are set to empty strings rather than
      // keeping values from a previous item.
      if (trackInfo != null)
      {
        this$0.trackInfoArtist = trackInfo.artist;
        this$0.trackInfoAlbum = trackInfo.album;
        this$0.trackInfoYear = trackInfo.year;
      }
      else
      {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      }
      // The title and description always come from the audio item, whatever the callback delivers.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$audioItem.description;
      this$0.clearPendingInfoItem();
      // Set before showDialog(2) so the flag is already true when the dialog is created.
      this$0.showingTrackInfo = true;
      this$0.resetTrackInfoScroll();
      this$0.showDialog(2);
    }
  }
