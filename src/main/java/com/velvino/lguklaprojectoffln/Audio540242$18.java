package com.velvino.lguklaprojectoffln;

final class Audio540242$18 implements Runnable {
	
	final Audio540242 this$0;
	final AudioItem item;
	
	Audio540242$18(Audio540242 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio540242.access$5300(this$0);
		Audio540242.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio540242.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
