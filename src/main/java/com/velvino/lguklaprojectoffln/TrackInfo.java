/*
 * Reads the title, artist, album and year tags from a MediaMetadataRetriever that the caller has
 * already pointed at a file, so none of the four fields is ever null.
 */
package com.velvino.lguklaprojectoffln;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as MediaMetadataRetriever reads them. A tag the file lacks is "".
 */
public final class TrackInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(MediaMetadataRetriever retriever)
    {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a tag the file lacks, and that null becomes "" here.
        return value != null ? value : "";
    }
}
