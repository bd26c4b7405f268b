/*
 * Passes a StreamInfoTask result to showTrackInfo for its item; NOT_STATUS and NO_BODY errors
 * record the URL in lastBadHtml, and other codes are ignored.
 */
package com.velvino.lguklaprojectoffln;

final class StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio540255 outer; final AudioItem item;
	StreamInfoListener(Audio540255 outer, AudioItem item) { this.outer = outer; this.item = item; }
	@Override
	public final void onResult(StreamInfo result) { outer.showTrackInfo(item, result); }
	@Override
	public final void onError(String url, int code)
	{
		if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) { outer.lastBadHtml = url; }
	}
}
