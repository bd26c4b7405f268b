package com.velvino.lguklaprojectoffln;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio540176_TrackInfoFallback implements Runnable {
  final Audio540176 outer;
  final AudioItem item;

  Audio540176_TrackInfoFallback(Audio540176 audio540176,
      AudioItem item) {
    outer = audio540176;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearInfoTask();
    // Here the scroll is reset before the fields below are set, the reverse of the order in
    // Audio540176_TrackInfoListener.
    outer.resetTrackInfoScroll();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.clearPendingInfoItem();
    outer.trackInfoShowing = true;
    outer.showDialog(2);
  }
}
