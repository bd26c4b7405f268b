/*
 * Handles a TrackInfo lookup result for one Audio540185 item: it closes dialog 3, clears the task,
 * fills the track-info fields and opens dialog 2.
 */
package com.velvino.lguklaprojectoffln;

// Creates an anonymous implementation of TrackInfoCallback
final class Audio540185_TrackInfoListener implements TrackInfoListener {
    final Audio540185 outer;
    final AudioItem audioItem;
    
    Audio540185_TrackInfoListener(Audio540185 activity, AudioItem audioItem)
    {
      outer = activity;
      this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      outer.removeDialog(3);
      outer.clearInfoTask();
      outer.trackInfoTitle = audioItem.title;
      // A null trackInfo gives empty artist, album and year; title and description come from
      // audioItem in every case.
      if (trackInfo != null)
      {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
      }
      else
      {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = audioItem.description;
      // The pending item is cleared and showingTrackInfo is set before the scroll reset and dialog
      // 2.
      outer.clearPendingInfoItem();
      outer.showingTrackInfo = true;
      outer.resetTrackInfoScroll();
      outer.showDialog(2);
    }
  }
