/*
 * Shows dialog 2 on Audio540196 for one AudioItem with no TrackInfo: it removes dialog 3, clears
 * the info task, resets the scroll, copies the track's title and description, and blanks artist,
 * album, year and shoutcast.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540196_TrackInfoFallback implements Runnable {
	final Audio540196 outer;
	final AudioItem track;

	Audio540196_TrackInfoFallback(Audio540196 audio540196, AudioItem audioItem) {
		this.outer = audio540196;
		this.track = audioItem;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
		outer.clearInfoTask();
		outer.resetTrackInfoScroll();
		this.outer.trackInfoTitle = this.track.title;
		this.outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;
		outer.clearPendingInfoItem();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
