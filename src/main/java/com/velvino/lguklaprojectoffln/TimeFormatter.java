package com.velvino.lguklaprojectoffln;

import java.util.Locale;

/**
 * Turns a time in milliseconds into the text the screens show: m:ss, or h:mm:ss from one hour on.
 */
public class TimeFormatter
{
    public static String format(long millis)
    {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;

        if(hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
