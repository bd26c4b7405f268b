package com.velvino.lguklaprojectoffln;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a distinct request code for each PendingIntent, so that PendingIntents that differ only
 * in their extras are not taken for one another.
 */
public class RequestCodes
{
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    public static int next()
    {
        return nextCode.getAndIncrement();
    }
}
