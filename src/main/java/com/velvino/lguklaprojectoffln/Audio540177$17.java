package com.velvino.lguklaprojectoffln;

final class Audio540177$17
    implements TrackInfoCallback
{

    Audio540177$17(Audio540177 audioactivity, AudioItem audioitem)
    {
        this.this$0 = audioactivity;
        this.val$trackItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio540177.access$5300(this$0);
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
        Audio540177.access$5100(this$0);
        this$0.trackInfoShowing = true;
        Audio540177.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio540177 this$0;
    final AudioItem val$trackItem;
}
