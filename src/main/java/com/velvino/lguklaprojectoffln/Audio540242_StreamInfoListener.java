/*
 * Forwards one item's StreamInfoTask result to showTrackInfo and keeps the url when the error is
 * one of two codes.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540242_StreamInfoListener implements StreamInfoTask.ResultListener {
	
	final Audio540242 outer;
	final AudioItem item;
	
	Audio540242_StreamInfoListener(Audio540242 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
	     outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == StreamInfoTask.NOT_STATUS
				|| code == StreamInfoTask.NO_BODY) {
			outer.lastBadHtml = url;
		}
    }
}
