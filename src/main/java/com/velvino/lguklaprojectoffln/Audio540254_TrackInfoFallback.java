/*
 * Opens dialog 2 for an item when no tags were found. It uses only the item's title and
 * description and empties artist, album, year and shoutcast.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540254_TrackInfoFallback
    implements Runnable
{

    final Audio540254 audio;
    final AudioItem item;

    Audio540254_TrackInfoFallback(Audio540254 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Task and item are cleared before the fields are filled.
        audio.clearTrackInfoTask();
        audio.clearTrackInfoItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
