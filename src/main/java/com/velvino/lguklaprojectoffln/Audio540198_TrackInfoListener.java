/*
 * Fills Audio540198's track info fields for one AudioItem from a TrackInfo reply and shows dialog
 * 2, after dialog 3 is removed and the info task is cleared.
 */
package com.velvino.lguklaprojectoffln;

// anonymous class implementations

final class Audio540198_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio540198 audio;

	Audio540198_TrackInfoListener(final Audio540198 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearInfoTask();
		audio.trackInfoTitle = item.title;

		// A null reply leaves artist, album and year as empty strings; shoutcast is emptied in
		// every case.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.clearPendingInfoItem();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(2);
	}
}
