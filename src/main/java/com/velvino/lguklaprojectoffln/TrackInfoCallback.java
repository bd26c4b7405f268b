/*
 * Fills the track-info fields of Audio540175 from a TrackInfo result, or with blanks when none
 * came, then closes dialog 3 and shows dialog 2.
 */
package com.velvino.lguklaprojectoffln;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio540175 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio540175 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearInfoTask();
		audio.infoTitle = item.title;
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingInfoItem();
		audio.showDialog(2);
	}
}
