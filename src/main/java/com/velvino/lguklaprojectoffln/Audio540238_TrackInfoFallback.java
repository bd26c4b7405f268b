package com.velvino.lguklaprojectoffln;

final class Audio540238_TrackInfoFallback implements Runnable {
    final Audio540238 outer;
    final AudioItem item;

    Audio540238_TrackInfoFallback(Audio540238 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as Audio540238_TrackInfoListener without track info: artist, album and year are always
        // empty, and clearPendingItem runs before the fields are set.
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.clearPendingItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
