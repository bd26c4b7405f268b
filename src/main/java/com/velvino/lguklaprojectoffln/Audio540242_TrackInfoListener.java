package com.velvino.lguklaprojectoffln;

final class Audio540242_TrackInfoListener implements TrackInfoListener {
    final Audio540242 this$0;
    final AudioItem item;

    Audio540242_TrackInfoListener(Audio540242 audio, AudioItem item) {
      this$0 = audio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this$0.removeDialog(3);
      this$0.clearInfoTask();
      this$0.trackInfoTitle = item.title;
      // A null result blanks the artist, album and year, so values from a previously shown track
      // do not remain.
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
      // The shoutcast field is always cleared for items, whether or not info arrived.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.resetTrackInfoScroll();
      // The flag is set before showDialog(2).
      this$0.showingTrackInfo = true;
      this$0.clearPendingItem();
      this$0.showDialog(2);
    }
}
