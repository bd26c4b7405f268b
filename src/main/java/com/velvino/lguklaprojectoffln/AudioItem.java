package com.velvino.lguklaprojectoffln;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is relative to the playlist folder (or to the assets
 * root when the playlist has none); a remote file's or a stream's uri is its URL.
 */
public class AudioItem
        implements Parcelable
{
    /** The kinds that a section's track_types array names, in its own words. */
    public enum TrackType
    {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("stream"), PLAYLIST("playlist");

        final String word;

        TrackType(String word)
        {
            this.word = word;
        }

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** An unknown or missing word is taken as an asset, the plainest kind. */
        static TrackType fromWord(String word)
        {
            for (TrackType t : values())
                if (t.word.equalsIgnoreCase(word == null ? "" : word.trim()) || t.name().equalsIgnoreCase(word))
                    return t;
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A blank item, for rows that are not the playing one. */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** A remote file or a live stream: its uri is a URL that can be shown or shared. */
    public boolean isRemote()
    {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /** Only whole remote files go to the download cache; a live stream never ends. */
    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE;
    }

    /** The same track: same uri and same title. */
    public boolean matches(AudioItem other)
    {
        return other != null && eq(uri, other.uri) && eq(title, other.title);
    }

    /** Like matches, but either side may be null; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.matches(b);
    }

    static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeStringArray(new String[]{uri, title, description, artist, album, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String[] s = in.createStringArray();
            AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
