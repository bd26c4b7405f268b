/*
 * Fills the activity's track info fields from the captured item alone, with artist, album, year
 * and Shoutcast blanked, then closes dialogs and shows dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540237_TrackInfoFallback implements Runnable {
  final Audio540237 audio;
  final AudioItem item;
  
  Audio540237_TrackInfoFallback(Audio540237 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.hideProgressDialog();
    this.audio.updateTrackInfoLabels();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The views refresh only after every field is assigned, so they show this item.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
