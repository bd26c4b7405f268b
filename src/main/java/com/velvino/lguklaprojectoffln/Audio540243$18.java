package com.velvino.lguklaprojectoffln;

final class Audio540243$18 implements Runnable {
	final Audio540243 this$0;
	final AudioItem val$item;

	Audio540243$18(Audio540243 audio540243, AudioItem audioItem) {
		this.this$0 = audio540243;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as the no-info case of the track-info listener, but access$5500 is called
		// here before the fields are filled.
		this.this$0.removeDialog(3);
		Audio540243.access$5300(this.this$0);
		Audio540243.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio540243.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
