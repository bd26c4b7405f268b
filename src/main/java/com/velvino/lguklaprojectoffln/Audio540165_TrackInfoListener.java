/*
 * Turns a TrackInfo lookup for one Audio540165 item into the track-info fields, then opens dialog
 * 2 once dialog 3 is gone and the task is cleared.
 */
package com.velvino.lguklaprojectoffln;

    final class Audio540165_TrackInfoListener
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            outer.removeDialog(3);
            outer.clearInfoTask();
            outer.trackInfoTitle = item.title;
            // With trackinfo null, artist, album and year are set to empty strings, so no values
            // from a previous item remain.
            if(trackinfo != null)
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
            // Shoutcast is always blank here, and the description comes from the item.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.clearPendingInfoItem();
            outer.showDialog(2);
        }

        final Audio540165 outer;
        final AudioItem item;

    Audio540165_TrackInfoListener(Audio540165 audio540165, AudioItem audioItem)
    {
        outer = audio540165;
        item = audioItem;
    }
    }
