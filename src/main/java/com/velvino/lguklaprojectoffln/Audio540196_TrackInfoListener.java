/*
 * Writes a TrackInfo reply for one AudioItem into Audio540196's fields and shows dialog 2, after
 * removing dialog 3 and clearing the info task.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540196_TrackInfoListener implements TrackInfoListener {
	final AudioItem track;
	final Audio540196 outer;

	Audio540196_TrackInfoListener(Audio540196 audio540196, AudioItem audioItem) {
		this.outer = audio540196;
		this.track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearInfoTask();
		this.outer.trackInfoTitle = this.track.title;

		// On a null reply artist, album and year become empty strings, matching what
		// Audio540196_TrackInfoFallback sets.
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
		this.outer.trackInfoDescription = this.track.description;
		outer.clearPendingInfoItem();
		this.outer.showingTrackInfo = true;
		// The scroll reset comes after every field is filled and showingTrackInfo is true.
		outer.resetTrackInfoScroll();
		this.outer.showDialog(2);
	}
}
