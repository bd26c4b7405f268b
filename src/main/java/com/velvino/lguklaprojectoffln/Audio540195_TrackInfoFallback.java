/*
 * Shows dialog 2 on Audio540195 for an AudioItem with no TrackInfo. After removing dialog 3,
 * clearing the info task and resetting the scroll, it copies the item's title and description and
 * empties the other fields.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540195_TrackInfoFallback implements Runnable {

	final Audio540195 outer;
	final AudioItem item;

	Audio540195_TrackInfoFallback(Audio540195 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearInfoTask();
		outer.resetTrackInfoScroll();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.clearPendingInfoItem();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
