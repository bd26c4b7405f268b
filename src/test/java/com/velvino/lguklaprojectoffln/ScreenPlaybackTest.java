package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

/**
 * Tapping a track plays it through AudioService; the screen's controls pause, resume, stop and
 * move to the next and previous track, the seek bar seeks, and the time labels follow, the
 * elapsed time blinking while paused.
 */
public class ScreenPlaybackTest extends ScreenTest
{
    public ScreenPlaybackTest(String section)
    {
        super(section);
    }

    @Test
    public void playsAndControlsTheTappedTrack() throws Exception
    {
        AudioService service = screen.audio.get();

        screen.tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", screen.text(R.id.track_title));
        assertEquals("0:03", screen.text(R.id.time_total));
        screen.wait(1000);
        assertEquals("0:01", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        int shown = screen.activity.findViewById(R.id.time_current).getVisibility();
        screen.wait(500);
        assertNotEquals(shown, screen.activity.findViewById(R.id.time_current).getVisibility());

        screen.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.time_current).getVisibility());

        // The user drags the seek bar's thumb to 0:02.
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        drag.onProgressChanged(seekBar, 2000, true);
        drag.onStopTrackingTouch(seekBar);
        screen.run();
        assertEquals(2, service.getPosition() / 1000);
        assertEquals("0:02", screen.text(R.id.time_current));

        screen.click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        screen.click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);

        screen.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
