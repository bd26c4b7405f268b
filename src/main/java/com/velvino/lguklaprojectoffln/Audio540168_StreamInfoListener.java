/*
 * Connects a StreamInfoTask for one item to the Audio540168 screen: success shows the info, and a
 * failure may only be noted.
 */
package com.velvino.lguklaprojectoffln;

/**
 * Passes stream info for the captured audio item to outer.showTrackInfo.
 */
final class Audio540168_StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem audioItem;
    final Audio540168 outer;

    Audio540168_StreamInfoListener(Audio540168 activity, AudioItem audioitem) {
        outer = activity;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        outer.showTrackInfo(audioItem, streaminfo);
    }

    @Override
    public final void onError(String url, int code) {
        // For NOT_STATUS or NO_BODY the url goes to lastBadHtml; any other code is ignored, with
        // no message.
        if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            outer.lastBadHtml = url;
            return;
        }
    }
}
