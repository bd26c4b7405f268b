package com.velvino.lguklaprojectoffln;

/**
 * Shows track info using only the item's title and description. Artist, album, year and shoutcast
 * are cleared so no earlier values remain.
 */
final class Audio540245_TrackInfoFallback implements Runnable {
    final Audio540245 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio540245_TrackInfoFallback(Audio540245 audiolguklaproject4, AudioItem audioItem) {
        super();
        this$0 = audiolguklaproject4;
        val$item = audioItem;
    }
    
    @Override
    public final void run() {
    	this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearTrackInfoItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
