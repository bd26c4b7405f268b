/*
 * Forwards one AudioItem's StreamInfoTask outcome to Audio540206: a result goes to showTrackInfo
 * with that item, and an error goes to onError.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540206_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540206 owner;

    final AudioItem item;

    Audio540206_StreamInfoListener(Audio540206 audio540206, AudioItem audioitem) {
        super();
        owner = audio540206;
        item = audioitem;
    }

    // Codes -3 and -1 report an error; keep the text that came with it.
    @Override
    public final void onError(String url, int code) {
        // Only these two codes store the url in lastBadHtml; every other code leaves it as it was.
        if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(StreamInfo loadResult) {
        owner.showTrackInfo(item, loadResult);
    }
}
