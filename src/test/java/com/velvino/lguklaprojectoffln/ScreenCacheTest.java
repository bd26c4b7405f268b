package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An open screen binds AudioCacheService and hands it its cache files. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenCacheTest
{
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenDriver.screens();
    }

    private final String section;

    public ScreenCacheTest(String section)
    {
        this.section = section;
    }

    @Test
    public void setsTheCacheFiles() throws Exception
    {
        ScreenDriver driver = new ScreenDriver();
        driver.open(section);
        // The screen's own cache file is merged into the shared one the service now uses.
        List<String> merged = new ArrayList<String>();
        for(Intent intent : driver.started)
            if(intent.getBooleanExtra("com.velvino.lguklaprojectoffln.extra.MERGE_AND_DELETE", false))
                merged.add(intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.FILENAME"));
        assertEquals(ScreenDriver.list("Audio" + section + "_cache.dat"), merged);
    }
}
