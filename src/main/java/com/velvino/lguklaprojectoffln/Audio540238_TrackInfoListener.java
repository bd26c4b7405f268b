/*
 * Fills the activity's track info fields from one item and its lookup result, then opens dialog 2.
 * Only artist, album and year depend on the result.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540238_TrackInfoListener implements TrackInfoListener {

	final Audio540238 outer;
	final AudioItem item;

	Audio540238_TrackInfoListener(Audio540238 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.clearInfoTask();
		outer.trackInfoTitle = item.title;
		// A null result maps to empty artist, album and year.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// Cleared after the fields are set, just before the dialog opens.
		outer.clearPendingItem();
		outer.showDialog(2);
	}
}
