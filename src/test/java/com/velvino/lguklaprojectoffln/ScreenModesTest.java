/*
 * Chooses shuffle and repeat from the options menu and checks the modes on audio. It then closes
 * the screen through the controller, opens it again, builds a fresh options menu and lets
 * onPrepareOptionsMenu mark the remembered choices.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuInflater;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;

/** Job: shuffle and repeat chosen from the options menu apply to playback and are kept across a restart. */
public class ScreenModesTest extends ScreenTest
{
    public ScreenModesTest(String section)
    {
        super(section);
    }

    @Test
    public void shuffleAndRepeatAreAppliedAndRemembered()
    {
        open();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // pause, stop and destroy take the first screen to the end of its life before open starts
        // another one.
        controller.pause().stop().destroy();
        open();
        MenuBuilder menu = new MenuBuilder(screen);
        new MenuInflater(screen).inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // After the restart, turning shuffle off and choosing single-track repeat must also reach
        // playback.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    }
}
