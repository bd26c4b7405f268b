package com.velvino.lguklaprojectoffln;

import android.text.Html;

/**
 * A stream server's status, as its status page (/7.html) gives it: the body holds "current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title",
 * e.g. "3,1,12,100,2,128,Artist - Song". A status other than 0 means the stream is online.
 */
public final class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo(new int[6], "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamInfo(int[] numbers, String songTitle)
    {
        currentListeners = numbers[0];
        status = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /**
     * The one shared instance that stands for "no stream info"; screens compare it by identity.
     */
    public static StreamInfo empty()
    {
        return EMPTY;
    }

    /**
     * The title of the song now playing, "" when the server names none.
     */
    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses the body of a status page (the text between its body tags); null when it does not
     * hold the six numbers and the title.
     */
    static StreamInfo parse(String body)
    {
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
            {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new StreamInfo(numbers, Html.fromHtml(fields[6]).toString().trim());
    }
}
