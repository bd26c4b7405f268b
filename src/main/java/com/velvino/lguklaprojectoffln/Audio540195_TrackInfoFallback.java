package com.velvino.lguklaprojectoffln;

final class Audio540195_TrackInfoFallback implements Runnable {

	final Audio540195 this$0;
	final AudioItem val$item;

	Audio540195_TrackInfoFallback(Audio540195 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		// Same as the null-result path of the track info callback, except the refresh happens
		// before the fields are set.
		this$0.removeDialog(3);
		this$0.clearInfoTask();
		this$0.resetTrackInfoScroll();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.clearPendingInfoItem();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
