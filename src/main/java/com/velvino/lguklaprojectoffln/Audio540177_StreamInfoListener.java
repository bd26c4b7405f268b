/*
 * Ties one activity to one audio item for a StreamInfoTask callback: onResult passes the
 * StreamInfo and the captured item to showTrackInfo, and onError records its url argument only for
 * the NOT_STATUS or NO_BODY codes.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540177_StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio540177 outer;
    final AudioItem trackItem;

    @Override
    public final void onResult(StreamInfo loadResult)
    {
        outer.showTrackInfo(trackItem, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; other codes are ignored.
        if ((code == StreamInfoTask.NOT_STATUS) || (code == StreamInfoTask.NO_BODY)) {
            outer.lastBadHtml = url;
        }
    }

    Audio540177_StreamInfoListener(Audio540177 outer, AudioItem audioItem)
    {
        this.outer = outer;
        trackItem = audioItem;
    }
}
