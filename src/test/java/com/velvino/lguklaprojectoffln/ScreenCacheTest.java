/*
 * Opens the section's screen and checks that the intents it sent include two loads for
 * AudioCacheLoader: the shared cache file without merging, and the section's own file with
 * merging.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Job: the screen binds AudioCacheService, which takes the shared cache file and merges the screen's own. */
public class ScreenCacheTest extends ScreenTest
{
    public ScreenCacheTest(String section)
    {
        super(section);
    }

    /**
     * A missing MERGE_AND_DELETE extra counts as false, so a search with merged set to false also
     * matches intents that do not set the extra.
     */
    private boolean loaded(String filename, boolean merged)
    {
        for(Intent intent : sent)
            if(intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())
                    && filename.equals(intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME"))
                    && merged == intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.MERGE_AND_DELETE", false))
                return true;
        return false;
    }

    @Test
    public void setsTheSharedCacheFileAndMergesItsOwn()
    {
        open();
        assertTrue(loaded("audio_cache.dat", false));
        assertTrue(loaded("Audio" + section + "_cache.dat", true));
    }
}
