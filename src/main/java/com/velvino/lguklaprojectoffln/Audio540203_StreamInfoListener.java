/*
 * Sends one AudioItem's StreamInfoTask outcome to Audio540203: a result goes to showTrackInfo
 * together with the item.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540203_StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio540203  audio;
    final AudioItem     item;
    
    Audio540203_StreamInfoListener(final Audio540203 audio_, final AudioItem item_)
    {
        audio = audio_;
        item = item_;
    }
    
    @Override
    public final void onError(final String url, final int code)
    {
        // Only NOT_STATUS and NO_BODY store the url in lastBadHtml; any other error code changes
        // nothing.
        if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
        {
            audio.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo)
    {
        audio.showTrackInfo(item, streamInfo);
    }
}
