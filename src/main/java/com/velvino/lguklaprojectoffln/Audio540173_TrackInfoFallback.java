/*
 * Shows Audio540173's dialog 2 with only the item's title and description; artist, album, year and
 * shoutcast are set to empty strings after the task and pending item are cleared.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540173_TrackInfoFallback implements Runnable {
final Audio540173 audio;
final AudioItem item;

	Audio540173_TrackInfoFallback(Audio540173 audio540173, AudioItem audioitem) {
		super();
		audio = audio540173;
		item = audioitem;
	}

	@Override // java.lang.Runnable
	public final void run() {
		audio.removeDialog(3);
		audio.clearInfoTask();

		audio.clearPendingInfoItem();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
