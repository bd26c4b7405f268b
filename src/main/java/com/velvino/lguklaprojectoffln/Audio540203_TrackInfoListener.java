/*
 * Loads a TrackInfo reply for one AudioItem into Audio540203's fields and shows dialog 2, after
 * removing dialog 3 and calling clearTrackInfo.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540203_TrackInfoListener implements TrackInfoListener
{
    final Audio540203  audio;
    final AudioItem     item;
    
    Audio540203_TrackInfoListener(final Audio540203 audio_, final AudioItem item_)
    {
        audio = audio_;
        item = item_;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // With a null reply artist, album and year are empty strings; title and description come
        // from the item in both cases.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // refreshTrackInfo runs once every field is filled, and syncTrackInfoPanel runs after
        // showingTrackInfo is set.
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.syncTrackInfoPanel();
        audio.showDialog(2);
    }
}
