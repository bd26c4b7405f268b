/*
 * Fills the activity's track info fields for one item from a lookup result and opens dialog 2.
 * Title and description always come from the item.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540242_TrackInfoListener implements TrackInfoListener {
    final Audio540242 outer;
    final AudioItem item;

    Audio540242_TrackInfoListener(Audio540242 audio, AudioItem item) {
      outer = audio;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      outer.removeDialog(3);
      outer.clearInfoTask();
      outer.trackInfoTitle = item.title;
      // A null result gives empty artist, album and year instead of stale values.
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
      outer.trackInfoDescription = item.description;
      outer.resetTrackInfoScroll();
      outer.showingTrackInfo = true;
      // The pending item is cleared after all fields are set, before the dialog is shown.
      outer.clearPendingItem();
      outer.showDialog(2);
    }
}
