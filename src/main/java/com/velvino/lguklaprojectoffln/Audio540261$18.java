package com.velvino.lguklaprojectoffln;

final class Audio540261$18
implements  Runnable
{
    final Audio540261 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio540261.access$5300(this$0);
        Audio540261.access$5500(this$0);
        this$0.trackPath = val$audioItem.path;
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackExtra = "";
        this$0.trackUrl = val$audioItem.url;
        Audio540261.access$5100(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }

    Audio540261$18(Audio540261 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }
}
