/*
 * Receives Audio540245's track-info lookup result for one item and swaps dialog 3 for dialog 2,
 * setting every track-info field before showDialog(2) is called.
 */
package com.velvino.lguklaprojectoffln;

/**
 * Fills the track-info fields from the item and the lookup result, then shows dialog 2.
 */
final class Audio540245_TrackInfoListener implements TrackInfoListener {
    final Audio540245 outer;
    final AudioItem item;
    
    Audio540245_TrackInfoListener(Audio540245 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year, so none of them is null
        // and nothing stays from an earlier track.
        if (trackInfo != null) {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        // Cleared on both branches.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // Cleared only after the fields are set, whereas the fallback runnable clears it before
        // setting them.
        outer.clearTrackInfoItem();
        outer.showDialog(2);
    }
}
