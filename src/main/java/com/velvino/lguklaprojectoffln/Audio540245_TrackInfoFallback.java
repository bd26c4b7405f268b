/*
 * Shows dialog 2 for an item without lookup data. Title and description come from the item, and
 * the other four fields are empty strings.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540245_TrackInfoFallback implements Runnable {
    final Audio540245 outer;
    final AudioItem item;
    
    Audio540245_TrackInfoFallback(Audio540245 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
    	outer.removeDialog(3);
        // Task and item are cleared before any field is assigned, so nothing stays pending once
        // the dialog opens.
        outer.clearTrackInfoTask();
        outer.clearTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
