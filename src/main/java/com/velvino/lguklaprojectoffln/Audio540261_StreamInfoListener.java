/*
 * Stream-info callback bound to one Audio540261 and one item: onResult forwards both to
 * showTrackInfo, and onError may record the failing URL.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540261_StreamInfoListener
implements  StreamInfoTask.ResultListener
{
    /**
     * This activity takes the URL in lastHtml, not lastBadHtml.
     */
    final Audio540261 outer;
    final AudioItem audioItem;

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        // The item comes from construction, not from the result.
        outer.showTrackInfo(audioItem, streaminfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the message; other errors are ignored.
        if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
            outer.lastHtml = url;
    }

    Audio540261_StreamInfoListener(Audio540261 audio, AudioItem audioitem)
    {
        outer = audio;
        audioItem = audioitem;
    }
}
