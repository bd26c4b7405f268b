package com.velvino.lguklaprojectoffln;

final class Audio540238_TrackInfoListener implements TrackInfoListener {

	final Audio540238 this$0;
	final AudioItem val$item;

	Audio540238_TrackInfoListener(Audio540238 paramAudio540238, AudioItem paramAudioItem) {
		this$0 = paramAudio540238;
		val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed first, and the fields are filled before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearInfoTask();
		this$0.trackInfoTitle = val$item.title;
		// A null trackinfo blanks artist, album and year, so no values from an earlier track
		// remain.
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
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.clearPendingItem();
		this$0.showDialog(2);
	}
}
