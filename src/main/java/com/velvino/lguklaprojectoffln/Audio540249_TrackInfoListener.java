/*
 * Fills the activity's track info fields from a lookup result, closes dialog 3 and opens dialog 2.
 * The title and description always come from the item and shoutcast is blank.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540249_TrackInfoListener
implements TrackInfoListener
{
	Audio540249_TrackInfoListener(Audio540249 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.infoTitle = this.item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		}
		else
		{
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.clearTrackInfoItem();
		this.activity.showDialog(2);
	}
	private final Audio540249 activity;
	private final AudioItem item;
}
