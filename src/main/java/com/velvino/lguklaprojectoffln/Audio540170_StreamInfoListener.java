/*
 * Takes a StreamInfoTask outcome for one Audio540170 item: results go to showTrackInfo with that
 * item, and only NOT_STATUS or NO_BODY errors record the url in lastBadHtml.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540170_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540170 outer;
    final AudioItem item;

    Audio540170_StreamInfoListener(Audio540170 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo r) {
        this.outer.showTrackInfo(item, r);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            this.outer.lastBadHtml = url;
        }
    }
}
