package com.velvino.lguklaprojectoffln;

final class Audio540242_StreamInfoListener implements StreamInfoTask.ResultListener {
	
	final Audio540242 this$0;
	final AudioItem item;
	
	Audio540242_StreamInfoListener(Audio540242 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
	     this$0.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int loadError) {
		// Only these two error codes keep the page; any other failure leaves the previous
		// lastBadHtml in place.
		if (loadError == -3
				|| loadError == -1) {
			this$0.lastBadHtml = html;
		}
    }
}
