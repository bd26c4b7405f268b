package com.velvino.lguklaprojectoffln;

final class Audio540201_TrackInfoFallback implements Runnable {
	final Audio540201 this$0;

	private final AudioItem item;

	Audio540201_TrackInfoFallback(Audio540201 paramAudioActivity, AudioItem paramAudioItem) {
		this.this$0 = paramAudioActivity;
		this.item = paramAudioItem;
	}

	/**
	 * Runs when no track info is available: title and description come from the item, and all
	 * other fields are empty before showDialog(2).
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoLoader();
		this.this$0.clearPendingTrackItem();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
