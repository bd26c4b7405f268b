/*
 * Receives the stream status lookup for one Audio540159 item. Any result, empty or not, goes to
 * showTrackInfo with that item, while an error may only note the URL.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540159_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540159 audio;
    final AudioItem audioItem;

    Audio540159_StreamInfoListener(Audio540159 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(StreamInfo loadResult) {
        audio.showTrackInfo(audioItem, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped here.
        if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
            // The URL given to onError is what is stored, not a response body.
            audio.lastBadHtml = url;
        }
    }
}
