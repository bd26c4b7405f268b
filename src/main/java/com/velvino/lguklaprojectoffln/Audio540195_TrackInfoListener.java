/*
 * Copies a TrackInfo reply for one AudioItem into Audio540195's fields and opens dialog 2, after
 * removing dialog 3 and clearing the info task.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540195_TrackInfoListener implements TrackInfoListener {

	final Audio540195 outer;
	final AudioItem item;

	Audio540195_TrackInfoListener(Audio540195 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.clearInfoTask();
		outer.trackInfoTitle = item.title;
		// Artist, album and year come from the reply, or are empty strings when it is null; title
		// and description always come from the item.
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
		outer.clearPendingInfoItem();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoScroll();
		outer.showDialog(2);
	}
}
