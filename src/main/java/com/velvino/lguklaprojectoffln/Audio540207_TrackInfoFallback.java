package com.velvino.lguklaprojectoffln;

/**
 * Opens dialog 2 for an item with no lookup result. Title and description come from the item, and
 * artist, album, year and shoutcast are set to empty strings.
 */
final class Audio540207_TrackInfoFallback implements Runnable {
   final Audio540207 outer;
   final AudioItem item;

   Audio540207_TrackInfoFallback(Audio540207 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Pending task and item are both cleared before any field is set, so nothing pending remains
      // by the time dialog 2 opens.
      this.outer.clearPendingTask();
      this.outer.clearPendingItem();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.resetTrackInfoScroll();
      this.outer.trackInfoShowing = true;
      this.outer.showDialog(2);
   }
}
