package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Job: the screen binds AudioCacheService and sets its cache files (its own one is merged into the shared one). */
public class ScreenCacheTest extends ScreenTest
{
    public ScreenCacheTest(String section)
    {
        super(section);
    }

    @Test
    public void bindsTheCacheServiceAndSetsItsFiles()
    {
        open();
        boolean merged = false;
        for(Intent intent : sent)
            merged |= intent.getComponent().getClassName().endsWith(".AudioCacheLoader")
                    && ("Audio" + section + "_cache.dat").equals(intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME"))
                    && intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.MERGE_AND_DELETE", false);
        assertTrue(sent.toString(), merged);
    }
}
