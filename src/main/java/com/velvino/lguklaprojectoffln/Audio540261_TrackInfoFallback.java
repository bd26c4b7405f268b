/*
 * Shows Audio540261's track-info dialog from the item alone, without any lookup result: dialog 3
 * goes, task and item are cleared, title and description are copied, the other fields are blanked.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540261_TrackInfoFallback
implements  Runnable
{
    final Audio540261 outer;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        // The pending item is cleared before the fields are filled; the listener clears it only
        // afterwards.
        outer.clearTrackInfoItem();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoYear = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio540261_TrackInfoFallback(Audio540261 audio, AudioItem audioitem)
    {
        outer = audio;
        audioItem = audioitem;
    }
}
