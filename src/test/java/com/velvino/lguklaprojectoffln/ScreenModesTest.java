package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

/** Shuffle and repeat chosen in the options menu reach the playing list and are kept when the screen opens again. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenModesTest
{
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenDriver.screens();
    }

    private final String section;
    private ScreenDriver driver;

    public ScreenModesTest(String section)
    {
        this.section = section;
    }

    @Before
    public void openTheApp() throws Exception
    {
        driver = new ScreenDriver();
    }

    @After
    public void leaveIt()
    {
        driver.finish();
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception
    {
        driver.open(section);
        driver.menu(R.id.shuffle_mode_on);
        driver.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.get().getPlaylist().repeatMode);

        driver.close();
        driver.audio.get().setPlaylist(null);
        driver.open(section);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.get().getPlaylist().repeatMode);

        driver.menu(R.id.shuffle_mode_off);
        driver.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.get().getPlaylist().repeatMode);
    }
}
