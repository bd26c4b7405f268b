package com.velvino.lguklaprojectoffln;

final class Audio540243_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio540243 this$0;
	final AudioItem val$item;

	Audio540243_StreamInfoListener(Audio540243 audio540243, AudioItem audioItem) {
		this.this$0 = audio540243;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		this.this$0.showTrackInfo(this.val$item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes record the URL. Every other error is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.this$0.lastBadHtml = url;
		}
	}
}
