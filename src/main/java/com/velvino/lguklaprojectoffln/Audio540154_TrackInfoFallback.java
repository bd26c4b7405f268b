/*
 * Shows Audio540154's dialog 2 for one item without fetched details: the title and description
 * come from the item, while artist, album, year and shoutcast are all set to empty strings.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540154_TrackInfoFallback
        implements Runnable
{
	final Audio540154         owner;
	final AudioItem item;
	
	Audio540154_TrackInfoFallback(Audio540154 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);

		owner.clearInfoTask();
		owner.clearPendingInfoItem();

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
