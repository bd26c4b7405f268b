package com.velvino.lguklaprojectoffln;

final class Audio540195_TrackInfoListener implements TrackInfoListener {

	final Audio540195 this$0;
	final AudioItem val$item;

	Audio540195_TrackInfoListener(Audio540195 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 and the progress indicator are closed before dialog 2 opens.
		this$0.removeDialog(3);
		this$0.clearInfoTask();
		this$0.trackInfoTitle = val$item.title;
		// With no track info, artist, album and year are emptied so the dialog shows only title
		// and description.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Called only after all fields are assigned; the dialog is shown last.
		this$0.clearPendingInfoItem();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoScroll();
		this$0.showDialog(2);
	}
}
