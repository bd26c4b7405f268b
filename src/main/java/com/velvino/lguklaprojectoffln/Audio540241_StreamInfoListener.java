/*
 * Connects a StreamInfoTask for one item back to the activity. A result is shown with
 * showTrackInfo; some error codes store the url in lastBadHtml.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540241_StreamInfoListener  implements StreamInfoTask.ResultListener {
    final Audio540241 outer;
    final AudioItem item;

    Audio540241_StreamInfoListener(Audio540241 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    /**
     * It is the url argument that gets stored; every other code is ignored.
     */
    @Override
    public final void onError(String url, int code)
    {
        // Keep the response text for error codes -3 and -1
        if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
            outer.lastBadHtml = url;
    }
}
