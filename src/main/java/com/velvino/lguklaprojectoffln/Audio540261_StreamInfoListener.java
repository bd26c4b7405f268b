package com.velvino.lguklaprojectoffln;

final class Audio540261_StreamInfoListener
implements  StreamInfoTask.ResultListener
{
    final Audio540261 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(val$audioItem, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message; other errors are ignored.
        if(i == -3 || i == -1)
            this$0.lastHtml = s;
    }

    Audio540261_StreamInfoListener(Audio540261 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }
}
