/*
 * Hands a StreamInfoTask outcome for one AudioItem to Audio540191: a result goes to showTrackInfo
 * together with that item, and an error goes to onError.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540191_StreamInfoListener
        implements StreamInfoTask.ResultListener {
    final Audio540191 owner;
    final AudioItem item;

    Audio540191_StreamInfoListener(Audio540191 audio540191, AudioItem audioitem) {
        owner = audio540191;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo loadresult) {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only NOT_STATUS and NO_BODY record the url in lastBadHtml; any other code is dropped
        // without effect.
        if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            owner.lastBadHtml = url;
        }
    }
}
