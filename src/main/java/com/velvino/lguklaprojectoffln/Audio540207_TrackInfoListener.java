/*
 * Takes a track info lookup result for one item and opens dialog 2 on the activity. Title and
 * description always come from the item itself; only artist, album and year come from the result.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540207_TrackInfoListener implements TrackInfoListener {
   final Audio540207 outer;
   final AudioItem item;

   Audio540207_TrackInfoListener(Audio540207 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.clearPendingTask();
      this.outer.trackInfoTitle = this.item.title;
      // A null result counts as no tags. All three tag fields become empty strings, so a previous
      // item's values are never left showing.
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.resetTrackInfoScroll();
      this.outer.trackInfoShowing = true;
      // The pending item is cleared only after every field is set, just before the dialog is
      // shown.
      this.outer.clearPendingItem();
      this.outer.showDialog(2);
   }
}
