package com.velvino.lguklaprojectoffln;

    final class Audio540165_TrackInfoFallback
        implements Runnable
    {

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.clearInfoTask();
            this$0.clearPendingInfoItem();
            this$0.trackInfoTitle = item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = item.description;
            this$0.resetTrackInfoScroll();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        final Audio540165 this$0;
        final AudioItem item;

    Audio540165_TrackInfoFallback(Audio540165 audio540165, AudioItem audioItem)
    {
        this$0 = audio540165;
        item = audioItem;
    }
    }
