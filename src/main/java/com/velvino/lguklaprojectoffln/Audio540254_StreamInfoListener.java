package com.velvino.lguklaprojectoffln;

final class Audio540254_StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    final Audio540254 audio;
    final AudioItem item;

    Audio540254_StreamInfoListener(Audio540254 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streaminfo)
    {
        audio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned text. Any other code leaves lastBadHtml
        // unchanged.
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
