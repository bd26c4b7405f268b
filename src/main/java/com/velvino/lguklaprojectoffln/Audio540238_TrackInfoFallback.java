package com.velvino.lguklaprojectoffln;

final class Audio540238_TrackInfoFallback implements Runnable {
    final Audio540238 this$0;
    final AudioItem val$item;

    Audio540238_TrackInfoFallback(Audio540238 paramAudio540238, AudioItem paramAudioItem) {
        this$0 = paramAudio540238;
        val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Same steps as Audio540238_TrackInfoListener without track info: artist, album and year are always
        // empty, and clearPendingItem runs before the fields are set.
        this$0.removeDialog(3);
        this$0.clearInfoTask();
        this$0.clearPendingItem();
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
