/*
 * Receives the result of a TrackInfo lookup on Audio540168; it also clears the running info task
 * and the pending item.
 */
package com.velvino.lguklaprojectoffln;

/**
 * Fills outer's track-info fields for the captured item, then opens dialog 2 after removing
 * dialog 3.
 */
final class Audio540168_TrackInfoListener implements TrackInfoListener {
    final AudioItem audioItem;
    final Audio540168 outer;

    Audio540168_TrackInfoListener(Audio540168 activity, AudioItem audioitem) {
        outer = activity;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.trackInfoTitle = audioItem.title;
        // A null trackinfo leaves artist, album and year empty; title and description always come
        // from audioItem, whatever the lookup returned.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled from audioItem, just before
        // dialog 2 opens.
        outer.clearPendingInfoItem();
        outer.showDialog(2);
    }
}
