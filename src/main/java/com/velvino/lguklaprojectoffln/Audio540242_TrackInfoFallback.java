package com.velvino.lguklaprojectoffln;

final class Audio540242_TrackInfoFallback implements Runnable {
	
	final Audio540242 this$0;
	final AudioItem item;
	
	Audio540242_TrackInfoFallback(Audio540242 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearInfoTask();
		this$0.clearPendingItem();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
