/*
 * Fills Audio540176's track-info fields from a TrackInfo lookup and the item, sets
 * trackInfoShowing, resets the scroll and then opens dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540176_TrackInfoListener implements TrackInfoListener {
  final Audio540176 outer;
  final AudioItem item;

  Audio540176_TrackInfoListener(Audio540176 audio540176,
      AudioItem item) {
    outer = audio540176;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    outer.removeDialog(3);
    outer.clearInfoTask();
    outer.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings; title and description always
    // come from the item.
    if (result != null) {
      outer.trackInfoArtist = result.artist;
      outer.trackInfoAlbum = result.album;
      outer.trackInfoYear = result.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.clearPendingInfoItem();
    outer.trackInfoShowing = true;
    outer.resetTrackInfoScroll();
    outer.showDialog(2);
  }
}
