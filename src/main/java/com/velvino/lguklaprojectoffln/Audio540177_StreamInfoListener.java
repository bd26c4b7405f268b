package com.velvino.lguklaprojectoffln;

final class Audio540177_StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio540177 this$0;
    final AudioItem val$trackItem;

    @Override
    public final void onResult(StreamInfo loadResult)
    {
        this$0.showTrackInfo(val$trackItem, loadResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this$0.lastBadHtml = html;
        }
    }

    Audio540177_StreamInfoListener(Audio540177 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        val$trackItem = audioItem;
    }
}
