package com.velvino.lguklaprojectoffln;

final class Audio540261$17
implements  TrackInfoListener
{
    final Audio540261 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio540261.access$5300(this$0);
        this$0.trackPath = val$audioItem.path;
        if(trackinfo != null)
        {
            this$0.trackTitle = trackinfo.title;
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
        } else
        {
            this$0.trackTitle = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        this$0.trackExtra = "";
        this$0.trackUrl = val$audioItem.url;
        Audio540261.access$5100(this$0);
        this$0.infoLoaded = true;
        Audio540261.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio540261$17(Audio540261 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }
}
