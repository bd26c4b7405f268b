/*
 * Shows Audio540242's track-info dialog from the item alone, with no lookup result: the task and
 * pending item are cleared, then fields are filled.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540242_TrackInfoFallback implements Runnable {
	
	final Audio540242 outer;
	final AudioItem item;
	
	Audio540242_TrackInfoFallback(Audio540242 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearInfoTask();
		outer.clearPendingItem();
		outer.trackInfoTitle = item.title;
		// Blanked so an earlier track's artist, album and year cannot appear.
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
