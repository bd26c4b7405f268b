/*
 * Shows dialog 2 for one item without fetched metadata: run removes dialog 3, clears the info
 * task, resets the scroll, copies the item's title and description, blanks artist, album, year and
 * shoutcast, and sets showingTrackInfo before showDialog(2).
 */
package com.velvino.lguklaprojectoffln;

final class Audio540177_TrackInfoFallback implements Runnable
{
    final Audio540177 outer;
    final AudioItem trackItem;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.resetTrackInfoScroll();
        outer.trackInfoTitle = trackItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;
        outer.clearPendingInfoItem();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio540177_TrackInfoFallback(Audio540177 outer, AudioItem audioItem)
    {
        this.outer = outer;
        trackItem = audioItem;
    }
}
