/*
 * Shows dialog 2 on Audio540199 for an AudioItem with no TrackInfo. It removes dialog 3, clears
 * the info task, resets the scroll, and fills the title and description from the item with artist,
 * album, year and shoutcast empty.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540199_TrackInfoFallback implements Runnable
{
    final Audio540199 outer;
    final AudioItem item;

    Audio540199_TrackInfoFallback(final Audio540199 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearInfoTask();
        this.outer.resetTrackInfoScroll();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.clearPendingInfoItem();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
