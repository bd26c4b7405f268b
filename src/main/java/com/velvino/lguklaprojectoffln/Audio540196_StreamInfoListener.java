/*
 * Binds one track to the activity for a StreamInfoTask callback: a result goes to showTrackInfo
 * with that track, and an error stores its url argument in lastTrackHtml only for NOT_STATUS or
 * NO_BODY.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540196_StreamInfoListener implements StreamInfoTask.ResultListener {
	final AudioItem track;
	final Audio540196 outer;

	Audio540196_StreamInfoListener(Audio540196 audio540196, AudioItem audioItem) {
		this.outer = audio540196;
		this.track = audioItem;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		this.outer.showTrackInfo(this.track, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the html. Every other code drops it.
		if (code == StreamInfoTask.NOT_STATUS
				|| code == StreamInfoTask.NO_BODY) {
			this.outer.lastTrackHtml = url;
		}
	}
}
