/*
 * Routes one AudioItem's StreamInfoTask outcome to Audio540201: a result goes to showTrackInfo
 * with the item, and only NOT_STATUS or NO_BODY errors record their url in lastBadHtml.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540201_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio540201 outer;

	private final AudioItem item;

	Audio540201_StreamInfoListener(Audio540201 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo loadResult) {
		this.outer.showTrackInfo(this.item, loadResult);
	}

	@Override
	public final void onError(String url, int code) {
		if ((code == StreamInfoTask.NOT_STATUS) || (code == StreamInfoTask.NO_BODY))
			this.outer.lastBadHtml = url;
	}
}
