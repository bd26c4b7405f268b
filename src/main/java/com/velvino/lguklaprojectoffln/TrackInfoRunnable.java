/*
 * Shows dialog 2 for an item without fetched details: only title and description come from the
 * item, and all other info fields are blanked.
 */
package com.velvino.lguklaprojectoffln;

final class TrackInfoRunnable implements Runnable {
		final Audio540175 audio;
		final AudioItem item;
		
		TrackInfoRunnable(Audio540175 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.clearInfoTask();
			// Unlike TrackInfoCallback, the pending item is cleared before the fields are set.
			audio.clearPendingInfoItem();
			audio.infoTitle = item.title;
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
			audio.infoShoutcast = "";
			audio.infoDescription = item.description;
			audio.resetTrackInfoScroll();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
