/*
 * Loads one TrackInfo reply into Audio540192's track info fields and shows dialog 2, after
 * removing dialog 3 and clearing the info task.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540192_TrackInfoListener implements TrackInfoListener {
    final Audio540192 outer;

    final AudioItem item;

    Audio540192_TrackInfoListener(Audio540192 outer, AudioItem audioitem)
    {
        this.item = audioitem;
        this.outer = outer;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.trackInfoTitle = item.title;
        // A null reply blanks artist, album and year, so the fields then hold only the item's
        // title and description, as in Audio540192_TrackInfoFallback.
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
        outer.clearPendingInfoItem();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoScroll();
        outer.showDialog(2);
    }
}
