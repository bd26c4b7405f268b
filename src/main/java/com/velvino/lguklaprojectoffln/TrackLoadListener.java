/*
 * Passes a StreamInfoTask outcome to Audio540175, where a result is shown as track info for the
 * item.
 */
package com.velvino.lguklaprojectoffln;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio540175 audio;
	final AudioItem item;
	
	TrackLoadListener(Audio540175 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only NOT_STATUS and NO_BODY record the URL in lastBadHtml; other error codes are
		// ignored.
		if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
			audio.lastBadHtml = url;
	}
}
