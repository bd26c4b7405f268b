/*
 * Takes a track info lookup result for one item and opens dialog 2 with it. Title and description
 * come from the item, and the tags come from the result.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540241_TrackInfoListener  implements TrackInfoListener {
    final Audio540241 outer;
    final AudioItem item;

    Audio540241_TrackInfoListener(Audio540241 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags)
    {
        outer.removeDialog(3);
        outer.clearInfoTask();
        outer.trackInfoTitle = item.title;
        // With a null result the three tag fields are emptied so earlier values are not shown.
        if(tags != null) {
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // Cleared last, after every field is set and just before showDialog(2).
        outer.clearPendingInfoItem();
        outer.showDialog(2);
    }
}
