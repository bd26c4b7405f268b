/*
 * Receives a track info result for one item, fills the activity's track info fields and opens
 * dialog 2. Title and description come from the item, and artist, album and year come from the
 * result.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540208_TrackInfoListener
        implements TrackInfoListener {
    final Audio540208 outer;
    final AudioItem item;

    Audio540208_TrackInfoListener(Audio540208 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoViews();
        this.outer.trackInfoTitle = this.item.title;
        // On a null result the three tag fields are set to empty strings instead of keeping
        // earlier values.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // Here the spinner starts after the views are updated, the reverse of the fallback's
        // order.
        this.outer.startRefreshSpinner();
        this.outer.showDialog(2);
    }
}
