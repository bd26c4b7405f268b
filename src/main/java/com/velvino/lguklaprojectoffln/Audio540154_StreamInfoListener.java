/*
 * Receives a StreamInfoTask outcome for one audio item of Audio540154: a result is handed to
 * owner.showTrackInfo together with that item.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540154_StreamInfoListener
        implements StreamInfoTask.ResultListener
{
	final Audio540154         owner;
	final AudioItem item;
	
	Audio540154_StreamInfoListener(Audio540154 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(StreamInfo result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Remember the address for these error results
		
		if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
		{
			// Any other error code is dropped without a message to the user.
			owner.lastBadHtml = url;
		}
	}
}
