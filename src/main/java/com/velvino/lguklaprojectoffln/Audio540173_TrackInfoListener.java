/*
 * Puts a TrackInfo lookup result for one Audio540173 item into the track-info fields, and opens
 * dialog 2 after dialog 3 is removed and the task is cleared.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540173_TrackInfoListener implements TrackInfoListener {
final Audio540173 audio;
final AudioItem item;

	Audio540173_TrackInfoListener(Audio540173 audio540173, AudioItem audioitem) {
		super();
		audio = audio540173;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.clearInfoTask();

		audio.trackInfoTitle = item.title;
		// A null ti empties artist, album and year; the title never comes from ti.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;

		audio.clearPendingInfoItem();

		audio.showDialog(2);
	}
}
