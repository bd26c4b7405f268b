package com.velvino.lguklaprojectoffln;

final class Audio540241$17  implements TrackTagsCallback {
    final Audio540241 outer;
    final AudioItem item;

    Audio540241$17(Audio540241 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        // Dialog 3 is removed before dialog 2 is shown with the tag details.
        outer.removeDialog(3);
        Audio540241.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // Missing tags become empty strings, so these fields are never null from this path.
        if(tags != null) {
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared so no value from an earlier track remains.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio540241.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio540241.access$5500(outer);
        outer.showDialog(2);
    }
}
