package com.velvino.lguklaprojectoffln;

/**
 * Fills this$0's track-info fields for the captured item, then opens dialog 2 after removing
 * dialog 3.
 */
final class Audio540168_TrackInfoListener implements TrackInfoListener {
    final AudioItem val$audioItem;
    final Audio540168 this$0;

    Audio540168_TrackInfoListener(Audio540168 activity, AudioItem audioitem) {
        this$0 = activity;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.trackInfoTitle = val$audioItem.title;
        // A null result blanks artist, album and year so values from an earlier track don't show.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearPendingInfoItem();
        this$0.showDialog(2);
    }
}
