/*
 * Listener for one item's StreamInfoTask. Results go to showTrackInfo, and two error codes store
 * the url in lastBadHtml.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540254_StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    final Audio540254 audio;
    final AudioItem item;

    Audio540254_StreamInfoListener(Audio540254 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        audio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // All other codes are dropped without effect.
        if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
            audio.lastBadHtml = url;
    }
}
