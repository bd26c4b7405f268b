/*
 * Listener for one StreamInfoTask started for a single AudioItem. A result goes, with that item,
 * to Audio540204.showTrackInfo. An error stores its url in lastErrorHtml when the code is NO_BODY
 * or NOT_STATUS.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540204_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540204 outer;
    final AudioItem item;

    Audio540204_StreamInfoListener(Audio540204 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 store the message in lastErrorHtml. All other codes are ignored.
        switch (code) {
            case StreamInfoTask.NO_BODY:
            case StreamInfoTask.NOT_STATUS:
                this.outer.lastErrorHtml = url;
                break;
        }
    }
}
