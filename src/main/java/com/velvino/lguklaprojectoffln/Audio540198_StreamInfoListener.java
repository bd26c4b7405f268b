/*
 * Hands one AudioItem's StreamInfoTask outcome to Audio540198: a result goes to showTrackInfo with
 * the item, and only NOT_STATUS or NO_BODY errors save their url to lastBadHtml.
 */
package com.velvino.lguklaprojectoffln;

// anonymous class implementations

final class Audio540198_StreamInfoListener implements StreamInfoTask.ResultListener {
	final AudioItem item;
	final Audio540198 audio;

	Audio540198_StreamInfoListener(final Audio540198 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int code) {
		if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
			audio.lastBadHtml = url;
		}
	}
}
