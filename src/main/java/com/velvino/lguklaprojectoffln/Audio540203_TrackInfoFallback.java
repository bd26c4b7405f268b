/*
 * Shows dialog 2 on Audio540203 for an AudioItem with no TrackInfo. It removes dialog 3, clears
 * the track info, syncs the panel, copies the title and description from the item with the other
 * fields empty, and then refreshes.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540203_TrackInfoFallback implements Runnable
{
    final Audio540203  audio;
    final AudioItem     item;
    
    Audio540203_TrackInfoFallback(final Audio540203 audio_, final AudioItem item_)
    {
        audio = audio_;
        item = item_;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Syncs before showingTrackInfo is set, unlike Audio540203_TrackInfoListener.
        audio.syncTrackInfoPanel();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
