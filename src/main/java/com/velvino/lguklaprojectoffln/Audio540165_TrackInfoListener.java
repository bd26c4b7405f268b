package com.velvino.lguklaprojectoffln;

    final class Audio540165_TrackInfoListener
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set before
            // showDialog.
            this$0.removeDialog(3);
            this$0.clearInfoTask();
            this$0.trackInfoTitle = item.title;
            // A null trackinfo still shows the dialog, with artist, album and year blank and the
            // title and description taken from the item.
            if(trackinfo != null)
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
            this$0.trackInfoDescription = item.description;
            this$0.resetTrackInfoScroll();
            this$0.showingTrackInfo = true;
            this$0.clearPendingInfoItem();
            this$0.showDialog(2);
        }

        final Audio540165 this$0;
        final AudioItem item;

    Audio540165_TrackInfoListener(Audio540165 audio540165, AudioItem audioItem)
    {
        this$0 = audio540165;
        item = audioItem;
    }
    }
