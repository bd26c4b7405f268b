/*
 * Receives a track info result for one item, stores title, description and tags on the activity
 * and opens dialog 2. Shoutcast is emptied in both cases.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540243_TrackInfoListener implements TrackInfoListener {
	final Audio540243 outer;
	final AudioItem item;

	Audio540243_TrackInfoListener(Audio540243 audio540243, AudioItem audioItem) {
		this.outer = audio540243;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.trackInfoTitle = this.item.title;
		// When the result is null, artist, album and year are set to empty strings.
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
		// Cleared only after the fields are filled, just before showDialog(2).
		this.outer.clearTrackInfoItem();
		this.outer.showDialog(2);
	}
}
