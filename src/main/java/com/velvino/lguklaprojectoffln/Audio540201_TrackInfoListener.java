/*
 * Writes a TrackInfo reply for one AudioItem into Audio540201's fields and opens dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540201_TrackInfoListener implements TrackInfoListener {
	final Audio540201 outer;

	private final AudioItem item;

	Audio540201_TrackInfoListener(Audio540201 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoLoader();
		this.outer.trackInfoTitle = this.item.title;
		// A null reply gives empty artist, album and year; title and description come from the
		// item either way.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.resetTrackInfoScroll();
		this.outer.showingTrackInfo = true;
		// Unlike Audio540201_TrackInfoFallback, this class clears the pending item only after
		// every field is filled and showingTrackInfo is set.
		this.outer.clearPendingTrackItem();
		this.outer.showDialog(2);
	}
}
