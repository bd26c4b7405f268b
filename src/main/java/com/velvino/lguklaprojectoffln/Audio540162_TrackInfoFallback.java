/*
 * Runnable fixed to one Audio540162 screen and item. It drops the screen's task and pending item,
 * then fills the info fields from the item alone and opens dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540162_TrackInfoFallback implements Runnable {
   final com.velvino.lguklaprojectoffln.Audio540162 audio;
   final AudioItem item;

   Audio540162_TrackInfoFallback(com.velvino.lguklaprojectoffln.Audio540162 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 goes first; removeDialog also discards it, so the next showDialog(3) creates it
      // again.
      audio.removeDialog(3);
      audio.clearInfoTask();
      audio.clearPendingInfoItem();

      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.resetTrackInfoScroll();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
