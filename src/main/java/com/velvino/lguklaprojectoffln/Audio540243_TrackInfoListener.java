package com.velvino.lguklaprojectoffln;

final class Audio540243_TrackInfoListener implements TrackInfoListener {
	final Audio540243 this$0;
	final AudioItem val$item;

	Audio540243_TrackInfoListener(Audio540243 audio540243, AudioItem audioItem) {
		this.this$0 = audio540243;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Artist, album and year are blanked when no
		// info arrives, so values from an earlier track do not remain.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.clearTrackInfoItem();
		this.this$0.showDialog(2);
	}
}
