/*
 * Handles a track info lookup result for one item by filling the activity's track info fields and
 * opening dialog 2. Title and description come from the item.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540237_TrackInfoListener implements TrackInfoListener {
  final Audio540237 audio;
  final AudioItem item;
  
  Audio540237_TrackInfoListener(Audio540237 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    // Dialog 3 is removed and the progress dialog hidden before any field changes.
    this.audio.hideProgressDialog();
    this.audio.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty rather than stale.
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.updateTrackInfoLabels();
    this.audio.showDialog(2);
  }
}
