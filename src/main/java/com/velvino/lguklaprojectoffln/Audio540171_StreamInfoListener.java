package com.velvino.lguklaprojectoffln;

/**
 * Stream-info callback for one item; a result is passed to the activity together with that item.
 */
final class Audio540171_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540171 this$0;
    final AudioItem val$a;

    Audio540171_StreamInfoListener(Audio540171 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$a, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes keep the returned HTML in lastBadHtml; other errors are ignored.
        if(errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }

    }
}
