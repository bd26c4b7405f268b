/*
 * Passes one item's StreamInfoTask result to showTrackInfo. On error it stores the url only for
 * two specific codes.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540245_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540245 outer;
    final AudioItem item;
    
    Audio540245_StreamInfoListener(Audio540245 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
    
    @Override
    public final void onResult (StreamInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Keep the error text for these two error codes
        if (code == StreamInfoTask.NOT_STATUS ||
        	code == StreamInfoTask.NO_BODY) {
            // The stored value is the url argument; codes other than these two change nothing.
            outer.lastBadHtml = url;
        }
    }
}
