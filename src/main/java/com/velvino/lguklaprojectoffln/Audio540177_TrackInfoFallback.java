package com.velvino.lguklaprojectoffln;

final class Audio540177_TrackInfoFallback implements Runnable
{
    final Audio540177 this$0;
    final AudioItem val$trackItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.resetTrackInfoScroll();
        this$0.trackInfoTitle = val$trackItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$trackItem.description;
        this$0.clearPendingInfoItem();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio540177_TrackInfoFallback(Audio540177 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        val$trackItem = audioItem;
    }
}
