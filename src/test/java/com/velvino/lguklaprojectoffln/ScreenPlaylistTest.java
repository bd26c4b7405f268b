package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

/** A screen opened from the launcher loads its section's playlist and shows its tracks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaylistTest
{
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenDriver.screens();
    }

    private final String section;

    public ScreenPlaylistTest(String section)
    {
        this.section = section;
    }

    @Test
    public void showsTheSectionTracks() throws Exception
    {
        ScreenDriver driver = new ScreenDriver();
        driver.open(section);
        assertEquals("Tone A", ((TextView)driver.row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Tone B", ((TextView)driver.row(1).findViewById(R.id.title)).getText().toString());
        assertEquals(2, driver.audio.get().getPlaylist().size());
    }
}
