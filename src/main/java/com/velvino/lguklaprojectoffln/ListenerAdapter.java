/*
 * Passes StreamInfoTask outcomes for one AudioItem to Audio540247: a result goes to showTrackInfo,
 * and for two error codes the failing URL is stored in lastBad7Html.
 */
package com.velvino.lguklaprojectoffln;

final class ListenerAdapter implements StreamInfoTask.ResultListener {
    final Audio540247 audio;
    final AudioItem item;

    ListenerAdapter(final Audio540247 audio, final AudioItem item) {
        this.audio = audio;
        this.item =  item;
    }

    @Override
    final public void onResult(final StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    final public void onError(final String url, final int code) {
        // only the -3 and -1 statuses keep the received page
        if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            audio.lastBad7Html = url;
        }
    }
}
