/*
 * Handles the tag lookup result for one Audio540154 item. onTrackInfo takes title and description
 * from the item and artist, album and year from the result. It blanks the shoutcast text and
 * resets the scroll, then sets showingTrackInfo and clears the owner's task and pending item
 * before showDialog(2).
 */
package com.velvino.lguklaprojectoffln;

final class Audio540154_TrackInfoListener
        implements TrackInfoListener
{
	final Audio540154         owner;
	final AudioItem item;
	
	Audio540154_TrackInfoListener(Audio540154 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        // Closes dialog 3, fills the track fields, then opens dialog 2 with them.
        owner.removeDialog(3);
		
		owner.clearInfoTask();
					owner.trackInfoTitle = item.title;
					
					// A null result blanks the three tag fields, so tags from an earlier track
					// don't stay on the owner.
					if (trackInfo != null)
					{
						owner.trackInfoArtist = trackInfo.artist;
						owner.trackInfoAlbum = trackInfo.album;
						owner.trackInfoYear = trackInfo.year;
					}
					else
					{
						owner.trackInfoArtist = "";
						owner.trackInfoAlbum = "";
						owner.trackInfoYear = "";
					}
					
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		
		owner.clearPendingInfoItem();
		
		owner.showDialog(2);
	}
}
