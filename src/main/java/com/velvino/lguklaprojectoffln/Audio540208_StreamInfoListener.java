/*
 * Listener for a StreamInfoTask started for one item. A result goes with that item to
 * showTrackInfo; an error with one of two codes stores the url.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540208_StreamInfoListener
        implements StreamInfoTask.ResultListener {
    final Audio540208 outer;
    final AudioItem item;

    Audio540208_StreamInfoListener(Audio540208 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other code leaves lastBadHtml unchanged and is otherwise ignored.
        if ((code == StreamInfoTask.NOT_STATUS) || (code == StreamInfoTask.NO_BODY)) {
            this.outer.lastBadHtml = url;
        }
    }
}
