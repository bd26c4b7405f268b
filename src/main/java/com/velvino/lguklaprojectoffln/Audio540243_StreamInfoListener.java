/*
 * Stream-info callback tied to one Audio540243 and one item; a result is handed to showTrackInfo
 * together with the item this listener was built for.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540243_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio540243 outer;
	final AudioItem item;

	Audio540243_StreamInfoListener(Audio540243 audio540243, AudioItem audioItem) {
		this.outer = audio540243;
		this.item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		this.outer.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes record the URL. Every other error is ignored.
		if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
			// Overwrites any earlier value, so lastBadHtml holds the URL of the latest such
			// failure.
			this.outer.lastBadHtml = url;
		}
	}
}
