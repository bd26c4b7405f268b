package com.velvino.lguklaprojectoffln;

/**
 * StreamInfoTask callback that shows the track info from the stream info, and keeps the
 * response text on certain errors.
 */
final class Audio540155_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540155 outer;
    final AudioItem item;

    Audio540155_StreamInfoListener(final Audio540155 audio540155, final AudioItem audioItem) {
        this.outer = audio540155;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // The response html is kept in lastBadHtml only for error codes -3 and -1. Other errors
        // leave the previous value unchanged.
        if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            this.outer.lastBadHtml = url;
        }
    }
}
