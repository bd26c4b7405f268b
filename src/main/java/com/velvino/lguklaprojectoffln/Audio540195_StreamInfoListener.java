/*
 * Passes a StreamInfoTask outcome for one AudioItem to Audio540195: a result goes to
 * showTrackInfoDialog with that item, and only NOT_STATUS or NO_BODY errors store their url in
 * lastBadHtml.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540195_StreamInfoListener implements StreamInfoTask.ResultListener {

	final Audio540195 outer;
	final AudioItem item;

	Audio540195_StreamInfoListener(Audio540195 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo loadresult) {
		outer.showTrackInfoDialog(item, loadresult);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
			outer.lastBadHtml = url;
		}
	}
}
