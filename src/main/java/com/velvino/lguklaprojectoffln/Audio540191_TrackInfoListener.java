/*
 * Fills Audio540191's track info fields for one AudioItem from a TrackInfo reply and shows dialog
 * 2, after removing dialog 3 and clearing the info task.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540191_TrackInfoListener
        implements TrackInfoListener {
    final Audio540191 owner;
    final AudioItem item;

    Audio540191_TrackInfoListener(Audio540191 audio540191, AudioItem audioitem) {
        owner = audio540191;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearInfoTask();
        owner.trackInfoTitle = item.title;
        // Title and description come from the item either way; a null reply leaves artist, album
        // and year empty, which gives the same values as Audio540191_TrackInfoFallback.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearPendingInfoItem();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
