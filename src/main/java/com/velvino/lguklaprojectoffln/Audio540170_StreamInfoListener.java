package com.velvino.lguklaprojectoffln;

/**
 * Receives the download result for one AudioItem. On success the info is shown; on error only the
 * response is kept.
 */
final class Audio540170_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540170 this$0;
    final AudioItem val$a;

    Audio540170_StreamInfoListener(Audio540170 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(StreamInfo r) {
        this.this$0.showTrackInfo(val$a, r);
    }

    @Override
    public final void onError(String response, int httpStatusCode) {
        // Only codes -3 and -1 record the response; other codes leave lastBadHtml unchanged.
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
