/*
 * Takes a TrackInfo reply for one AudioItem, writes it into Audio540199's track info fields and
 * shows dialog 2, having first removed dialog 3 and cleared the info task.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540199_TrackInfoListener implements TrackInfoListener
{
    final Audio540199 outer;
    final AudioItem item;

    Audio540199_TrackInfoListener(final Audio540199 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album and year are taken from the reply when it is present and are empty strings
        // when it is null, the same values that Audio540199_TrackInfoFallback sets.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.clearPendingInfoItem();
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoScroll();
        this.outer.showDialog(2);
    }
}
