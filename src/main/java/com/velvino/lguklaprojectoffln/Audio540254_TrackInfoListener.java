/*
 * Handles a track info lookup result for one item by storing its fields on the activity and
 * opening dialog 2. Title and description come from the item; artist, album and year come from the
 * result.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540254_TrackInfoListener
    implements TrackInfoListener
{

    final Audio540254 audio;
    final AudioItem item;

    Audio540254_TrackInfoListener(Audio540254 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null result maps to empty tag fields rather than leaving the previous item's values.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // The item is cleared after every field is set and before showDialog(2).
        audio.clearTrackInfoItem();
        audio.showDialog(2);
    }
}
