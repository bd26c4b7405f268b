package com.velvino.lguklaprojectoffln;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio540247 audio;
    final AudioItem item;

    TrackInfoCallback(final Audio540247 audio, final AudioItem item) {
        this.audio = audio;
        this.item =  item;
    }

    @Override
    final public void onTrackInfo(final TrackInfo result) {
        // dialog 3: fetching track info, dialog 2: track info
        audio.removeDialog(3);
        audio.stopRefreshSpinner();
        audio.trackInfoTitle = item.title;
        if(result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, since this path has no stream data.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.clearRefreshState();
        audio.showDialog(2);
    }
}
