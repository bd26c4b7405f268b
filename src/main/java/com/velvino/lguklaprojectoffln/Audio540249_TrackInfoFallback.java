/*
 * Shows the track info dialog using only the item's own title and description, after closing
 * dialog 3 and clearing the pending task and item. Artist, album, year and shoutcast are blanked,
 * the scroll position is reset and the activity is marked as showing track info.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540249_TrackInfoFallback
implements Runnable
{
	Audio540249_TrackInfoFallback(Audio540249 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.clearTrackInfoItem();
		// Runs before the fields are set, unlike in Audio540249_TrackInfoListener.
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	private final Audio540249 activity;
	private final AudioItem item;
}
