/*
 * Copies a TrackInfo reply for one AudioItem into Audio540206's fields and shows dialog 2, after
 * removing dialog 3 and clearing the task.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540206_TrackInfoListener implements TrackInfoListener {
    final Audio540206 owner;

    final AudioItem item;

    Audio540206_TrackInfoListener(Audio540206 audio540206, AudioItem audioitem) {
        super();
        owner = audio540206;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null reply leaves artist, album and year empty, matching
        // Audio540206_TrackInfoFallback.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Here clearTrackInfoItem runs after the fields and the flag are set, while the fallback
        // runs it before filling them.
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
