package com.velvino.lguklaprojectoffln;

/**
 * Passes stream info for the captured audio item to this$0.showTrackInfo.
 */
final class Audio540168_StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem val$audioItem;
    final Audio540168 this$0;

    Audio540168_StreamInfoListener(Audio540168 activity, AudioItem audioitem) {
        this$0 = activity;
        val$audioItem = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        this$0.showTrackInfo(val$audioItem, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
            return;
        }
    }
}
