package com.velvino.lguklaprojectoffln;

// anonymous class implementations

final class Audio540198_TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio540198 audio;

	Audio540198_TrackInfoFallback(final Audio540198 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the null trackInfo case in Audio540198_TrackInfoListener, with artist, album and year
		// left empty.
		audio.removeDialog(3);
		audio.clearInfoTask();
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.clearPendingInfoItem();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
