/*
 * Opens dialog 2 for an item when no lookup result is available. It uses the item's title and
 * description and empties artist, album, year and shoutcast.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540241_TrackInfoFallback implements Runnable {
    final Audio540241 outer;
    final AudioItem item;

    Audio540241_TrackInfoFallback(Audio540241 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The info task and pending item are cleared before the fields are set.
        outer.clearInfoTask();
        outer.clearPendingInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
