package com.velvino.lguklaprojectoffln;

final class TrackInfoRunnable implements Runnable {
    final Audio540247 audio;
    final AudioItem item;

    TrackInfoRunnable(final Audio540247 audio, final AudioItem item) {
        this.audio = audio;
        this.item =  item;
    }

    @Override
    final public void run() {
        // dialog 3: fetching track info, dialog 2: track info
        audio.removeDialog(3);
        audio.stopRefreshSpinner();
        audio.clearRefreshState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // Shown last so the dialog opens on views already refreshed.
        audio.showDialog(2);
    }
}
