package com.velvino.lguklaprojectoffln;

final class Audio540243_TrackInfoFallback implements Runnable {
	final Audio540243 this$0;
	final AudioItem val$item;

	Audio540243_TrackInfoFallback(Audio540243 audio540243, AudioItem audioItem) {
		this.this$0 = audio540243;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as the no-info case of the track-info listener.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.clearTrackInfoItem();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
