/*
 * Shows dialog 2 for an item without lookup data. Only title and description are filled from the
 * item; the other fields are emptied.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540208_TrackInfoFallback
        implements Runnable {
    final Audio540208 outer;
    final AudioItem item;

    Audio540208_TrackInfoFallback(Audio540208 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Views are cleared and the spinner started before the fields are filled.
        // updateTrackInfoViews runs only once every field has its value.
        this.outer.clearTrackInfoViews();
        this.outer.startRefreshSpinner();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
