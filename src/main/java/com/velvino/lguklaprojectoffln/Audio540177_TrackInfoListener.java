package com.velvino.lguklaprojectoffln;

final class Audio540177_TrackInfoListener
    implements TrackInfoListener
{

    Audio540177_TrackInfoListener(Audio540177 audioactivity, AudioItem audioitem)
    {
        this.this$0 = audioactivity;
        this.val$trackItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.trackInfoTitle = val$trackItem.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$trackItem.description;
        this$0.clearPendingInfoItem();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoScroll();
        this$0.showDialog(2);
    }

    final Audio540177 this$0;
    final AudioItem val$trackItem;
}
