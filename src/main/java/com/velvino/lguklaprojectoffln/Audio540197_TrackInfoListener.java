/*
 * Loads a TrackInfo reply for one AudioItem into Audio540197's track info fields and opens dialog
 * 2, once dialog 3 is removed and the info task is cleared.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540197_TrackInfoListener implements TrackInfoListener
{
  final Audio540197 audio;
  final AudioItem item;
  
  Audio540197_TrackInfoListener(Audio540197 paramAudio540197, AudioItem audioItem)
  {
    this.audio = paramAudio540197;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearInfoTask();
    this.audio.trackInfoTitle = this.item.title;
    // With a null reply artist, album and year are empty; title and description come from the item
    // in both branches.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.clearPendingInfoItem();
    // In this class the flag is trackInfoShowing; it is set before the scroll reset and before
    // showDialog(2).
    this.audio.trackInfoShowing = true;
    this.audio.resetTrackInfoScroll();
    this.audio.showDialog(2);
  }
}
