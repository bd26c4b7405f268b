/*
 * Handles Audio540261's track-info lookup result for one item: dialog 3 is removed, the task
 * cleared, fields filled from the item and result, then dialog 2 shown.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540261_TrackInfoListener
implements  TrackInfoListener
{
    final Audio540261 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = audioItem.title;
        // A null result gives empty strings for year, artist and album, so no field is null and no
        // earlier track's values remain.
        if(trackinfo != null)
        {
            outer.trackInfoYear = trackinfo.year;
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
        } else
        {
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        // Cleared whether or not a result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // Cleared after the fields are set, so the pending item stays set while they are filled.
        outer.clearTrackInfoItem();
        outer.showDialog(2);
    }

    Audio540261_TrackInfoListener(Audio540261 audio, AudioItem audioitem)
    {
        outer = audio;
        audioItem = audioitem;
    }
}
