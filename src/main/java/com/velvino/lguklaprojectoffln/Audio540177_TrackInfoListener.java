/*
 * Turns a track-info callback into dialog 2 for the captured item: onTrackInfo removes dialog 3,
 * clears the info task, fills the activity's trackInfo fields, sets showingTrackInfo, resets the
 * scroll, and only then calls showDialog(2).
 */
package com.velvino.lguklaprojectoffln;

final class Audio540177_TrackInfoListener
    implements TrackInfoListener
{

    Audio540177_TrackInfoListener(Audio540177 audioactivity, AudioItem audioitem)
    {
        this.outer = audioactivity;
        this.trackItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.trackInfoTitle = trackItem.title;
        // A null trackinfo gives empty artist, album and year strings, so no value from an earlier
        // item survives.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;
        outer.clearPendingInfoItem();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoScroll();
        outer.showDialog(2);
    }

    final Audio540177 outer;
    final AudioItem trackItem;
}
