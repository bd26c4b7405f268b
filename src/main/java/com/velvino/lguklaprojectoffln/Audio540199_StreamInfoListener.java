/*
 * Receives the outcome of a StreamInfoTask for one AudioItem. A result goes, with that item, to
 * Audio540199.showTrackInfo. An error with code NOT_STATUS or NO_BODY stores its url argument in
 * the activity's lastBadHtml.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540199_StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio540199 outer;
    final AudioItem item;

    Audio540199_StreamInfoListener(final Audio540199 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo loadResult) {
        this.outer.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only failure codes -3 and -1 record the page text. Other codes leave lastBadHtml
        // unchanged.
        if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            this.outer.lastBadHtml = url;
        }
    }
}
