package com.velvino.lguklaprojectoffln;

/**
 * Fills the track-info fields from the item and the lookup result, then shows dialog 2.
 */
final class Audio540245_TrackInfoListener implements TrackInfoListener {
    final Audio540245 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio540245_TrackInfoListener(Audio540245 audiolguklaproject4, AudioItem audioItem) {
        super();
        this$0 = audiolguklaproject4;
        val$item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoYear = trackInfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }
}
