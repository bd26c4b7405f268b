package com.velvino.lguklaprojectoffln;

final class Audio540261_TrackInfoListener
implements  TrackInfoListener
{
    final Audio540261 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$audioItem.title;
        if(trackinfo != null)
        {
            this$0.trackInfoYear = trackinfo.year;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
        } else
        {
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }

    Audio540261_TrackInfoListener(Audio540261 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$audioItem = audioitem;
    }
}
