/*
 * Handles the tag lookup result for one Audio540162 item. It fills the owner's info fields from
 * the item and the result, resets the scroll and sets showingTrackInfo. It clears the pending item
 * only after the fields are set, then opens dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540162_TrackInfoListener implements TrackInfoListener {
   final com.velvino.lguklaprojectoffln.Audio540162 audio;
   final AudioItem item;

   Audio540162_TrackInfoListener(com.velvino.lguklaprojectoffln.Audio540162 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.clearInfoTask();

      audio.trackInfoTitle = item.title;
      // A null result leaves artist, album and year as empty strings instead of an earlier track's
      // tags.
      if(trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.resetTrackInfoScroll();
      audio.showingTrackInfo = true;
      audio.clearPendingInfoItem();
      audio.showDialog(2);
   }
}
