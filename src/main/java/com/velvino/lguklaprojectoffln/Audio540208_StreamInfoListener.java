package com.velvino.lguklaprojectoffln;

final class Audio540208_StreamInfoListener
        implements StreamInfoTask.ResultListener {
    final Audio540208 this$0;
    final AudioItem val$item;

    Audio540208_StreamInfoListener(Audio540208 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped without
        // any change on screen.
        if ((code == -3) || (code == -1)) {
            this.this$0.lastBadHtml = message;
        }
    }
}
