/*
 * Builds Audio540243's track-info display from the item alone, with no lookup result, clearing the
 * pending task and item before the fields are filled and dialog 2 is shown.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540243_TrackInfoFallback implements Runnable {
	final Audio540243 outer;
	final AudioItem item;

	Audio540243_TrackInfoFallback(Audio540243 audio540243, AudioItem audioItem) {
		this.outer = audio540243;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as the no-info case of the track-info listener.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.clearTrackInfoItem();
		this.outer.trackInfoTitle = this.item.title;
		// Blanked rather than left alone, so no earlier track's values remain.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
