/*
 * Shows dialog 2 on Audio540206 for an AudioItem with no TrackInfo. It removes dialog 3, clears
 * the task and the item, copies the title and description with the rest empty, resets the scroll,
 * and sets showingTrackInfo.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540206_TrackInfoFallback implements Runnable {
    final Audio540206 owner;

    final AudioItem item;

    Audio540206_TrackInfoFallback(Audio540206 audio540206, AudioItem audioitem) {
        super();
        owner = audio540206;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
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
