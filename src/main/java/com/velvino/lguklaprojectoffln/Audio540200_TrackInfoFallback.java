/*
 * Runnable that opens track info dialog 2 for an item with no looked-up metadata. The dialog gets
 * only the item's own title and description.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540200_TrackInfoFallback implements Runnable
{
    final Audio540200 outer;
    final AudioItem item;

    Audio540200_TrackInfoFallback(Audio540200 audio,AudioItem audioItem)
    {
        outer =audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.updateInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // Runs after every info field has been assigned and before showDialog(2), so it works with
        // this item's values already in place.
        outer.refreshInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
