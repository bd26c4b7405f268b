package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;

/** Job: shuffle on/off and repeat off/one/all from the options menu, kept across a restart of the screen. */
public class ScreenModesTest extends ScreenTest
{
    public ScreenModesTest(String section)
    {
        super(section);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuStayAcrossARestart()
    {
        open();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        tap(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }
}
