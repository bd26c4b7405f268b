/*
 * Shows dialog 2 on Audio540192 for an AudioItem with no TrackInfo: it removes dialog 3, clears
 * the info task, copies the title and description from the item, and sets artist, album, year and
 * shoutcast to empty strings.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540192_TrackInfoFallback implements Runnable {
    final Audio540192 outer;

    final AudioItem item;

    Audio540192_TrackInfoFallback(Audio540192 outer, AudioItem audioitem)
    {
        this.item = audioitem;
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearInfoTask();
        // Unlike Audio540192_TrackInfoListener, the reset here runs before the fields are filled.
        outer.resetTrackInfoScroll();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.clearPendingInfoItem();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
