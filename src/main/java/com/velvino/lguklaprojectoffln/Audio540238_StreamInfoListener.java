/*
 * Result listener for one item's StreamInfoTask. It passes a result to showTrackInfo and stores
 * the url when the error code is one of two.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540238_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio540238 outer;
	final AudioItem item;

	Audio540238_StreamInfoListener(Audio540238 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo loadresult) {
		outer.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
			outer.lastBadHtml = url;
	}
}
