/*
 * Runnable fixed to one Audio540165 screen and item. It drops the screen's task and pending item
 * first, then sets the info fields from the item with every tag field blank, and opens dialog 2
 * scrolled to the top.
 */
package com.velvino.lguklaprojectoffln;

    final class Audio540165_TrackInfoFallback
        implements Runnable
    {

        @Override
        public final void run()
        {
            // removeDialog dismisses and forgets dialog 3, so a later request creates and prepares
            // it anew.
            outer.removeDialog(3);
            outer.clearInfoTask();
            outer.clearPendingInfoItem();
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

        final Audio540165 outer;
        final AudioItem item;

    Audio540165_TrackInfoFallback(Audio540165 audio540165, AudioItem audioItem)
    {
        outer = audio540165;
        item = audioItem;
    }
    }
