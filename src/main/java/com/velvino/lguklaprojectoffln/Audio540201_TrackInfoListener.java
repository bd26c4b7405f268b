package com.velvino.lguklaprojectoffln;

final class Audio540201_TrackInfoListener implements TrackInfoListener {
	final Audio540201 this$0;

	private final AudioItem item;

	Audio540201_TrackInfoListener(Audio540201 paramAudioActivity, AudioItem paramAudioItem) {
		this.this$0 = paramAudioActivity;
		this.item = paramAudioItem;
	}

	/**
	 * Removes dialog 3 and fills every track-info field before showDialog(2). A null trackInfo
	 * leaves artist, album and year empty, and shoutcast is always empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoLoader();
		this.this$0.trackInfoTitle = this.item.title;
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
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.clearPendingTrackItem();
		this.this$0.showDialog(2);
	}
}
