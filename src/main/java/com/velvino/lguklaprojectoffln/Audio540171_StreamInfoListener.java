/*
 * Sends a StreamInfoTask result for one Audio540171 item to showTrackInfo; on error, only
 * NOT_STATUS and NO_BODY store the url in lastBadHtml, and nothing is shown.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540171_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540171 outer;
    final AudioItem item;

    Audio540171_StreamInfoListener(Audio540171 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            this.outer.lastBadHtml = url;
        }

    }
}
