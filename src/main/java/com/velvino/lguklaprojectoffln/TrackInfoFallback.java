/*
 * Fills the owner's track-info fields from the captured item alone, title and description with the
 * rest blank, clears the owner's pending task and item, then shows dialog 2 in place of dialog 3.
 */
package com.velvino.lguklaprojectoffln;

final class TrackInfoFallback implements Runnable {
    final Audio540251 owner;
    final AudioItem item;

    TrackInfoFallback(Audio540251 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
        // item is held in this object, so clearing the owner's copy just above does not affect
        // these reads.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
