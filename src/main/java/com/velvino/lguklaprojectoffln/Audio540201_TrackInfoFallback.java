/*
 * Shows dialog 2 on Audio540201 for an AudioItem with no TrackInfo, after removing dialog 3 and
 * clearing both the loader and the pending item. The title and description come from the item, and
 * the other fields are empty.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540201_TrackInfoFallback implements Runnable {
	final Audio540201 outer;

	private final AudioItem item;

	Audio540201_TrackInfoFallback(Audio540201 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoLoader();
		this.outer.clearPendingTrackItem();
		this.outer.trackInfoTitle = this.item.title;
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
