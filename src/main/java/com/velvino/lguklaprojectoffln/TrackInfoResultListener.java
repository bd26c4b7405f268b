/*
 * Forwards a stream-info lookup result to Audio540246.showTrackInfo for the given item, and
 * records failing URLs for some error codes.
 */
package com.velvino.lguklaprojectoffln;

final class TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Audio540246 audio;
    final AudioItem item;

    TrackInfoResultListener(final Audio540246 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only the NOT_STATUS and NO_BODY codes store the URL in lastBadHtml; other codes are
        // ignored, and no track info is shown on any error.
        if (code == StreamInfoTask.NOT_STATUS
                || code == StreamInfoTask.NO_BODY) {
            // Remember the string that failed to load
            audio.lastBadHtml = url;
        }
    }
}
