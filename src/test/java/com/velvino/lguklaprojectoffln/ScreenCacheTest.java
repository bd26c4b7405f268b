package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** The screen binds AudioCacheService, which loads the shared cache file and merges in the screen's own. */
public class ScreenCacheTest extends ScreenTest
{
    public ScreenCacheTest(String section)
    {
        super(section);
    }

    @Test
    public void setsTheCacheFiles()
    {
        assertNotNull(AudioCacheService.findCache("audio_cache.dat"));
        boolean merged = false;
        for(Intent intent : screen.started)
            merged |= ("Audio" + screen.id + "_cache.dat").equals(intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME"));
        assertTrue(merged);
    }
}
