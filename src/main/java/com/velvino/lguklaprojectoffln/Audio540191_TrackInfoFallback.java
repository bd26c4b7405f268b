/*
 * Shows dialog 2 on Audio540191 for an AudioItem without using any TrackInfo. It removes dialog 3
 * and clears the info task, then takes the title and description from the item and sets artist,
 * album, year and shoutcast to empty strings.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540191_TrackInfoFallback
        implements Runnable {
    final Audio540191 owner;
    final AudioItem item;

    Audio540191_TrackInfoFallback(Audio540191 audio540191, AudioItem audioitem) {
        owner = audio540191;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearInfoTask();
        // Here resetTrackInfoScroll runs before the fields are filled, unlike in Audio540191_TrackInfoListener.
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearPendingInfoItem();
        // showingTrackInfo is set before showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
