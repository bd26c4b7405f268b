/*
 * Shows the track-info dialog using only the item's own title and description: it removes dialog
 * 3, clears the pending task and item, blanks the artist, album, year and shoutcast fields, resets
 * scrolling, then shows dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class ShowTrackInfoTask implements Runnable
{
	final Audio540255 outer; final AudioItem item;
	ShowTrackInfoTask(Audio540255 outer, AudioItem item) { this.outer = outer; this.item = item; }
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearTrackInfoItem();
		// These are the same steps as TrackInfoReceiver with no lookup result.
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
}
