package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;

/** Shuffle and repeat chosen in the options menu reach the playback and are kept across a restart of the screen. */
public class ScreenModesTest extends ScreenTest
{
    public ScreenModesTest(String section)
    {
        super(section);
    }

    private boolean checked(int itemId)
    {
        Menu menu = shadowOf(screen.activity).getOptionsMenu();
        screen.activity.onPrepareOptionsMenu(menu);
        return menu.findItem(itemId).isChecked();
    }

    @Test
    public void shuffleAndRepeatFollowTheMenuAndSurviveARestart() throws Exception
    {
        screen.menu(R.id.shuffle_mode_on);
        screen.menu(R.id.repeat_mode_single);
        screen.restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));

        screen.tap(0);
        AudioService service = screen.audio.get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        screen.menu(R.id.shuffle_mode_off);
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTrue(checked(R.id.repeat_mode_all));
        screen.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }
}
