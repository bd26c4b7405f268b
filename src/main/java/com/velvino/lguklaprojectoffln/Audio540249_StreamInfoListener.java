/*
 * Passes a stream info result with its audio item to the activity to display; for two error codes
 * the failing URL is stored in the activity's lastBadHtml, and other codes are ignored.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540249_StreamInfoListener
implements StreamInfoTask.ResultListener
{
	Audio540249_StreamInfoListener(Audio540249 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo result)
	{
		this.activity.showTrackInfo(this.item,result);
	}
	@Override
	public final void onError(String url, int code)
	{
		// remember the response text for these error codes
		if ((code == StreamInfoTask.NOT_STATUS)
			|| (code == StreamInfoTask.NO_BODY))
		{
			this.activity.lastBadHtml = url;
		}
	}
	private final Audio540249 activity;
	private final AudioItem item;
}
