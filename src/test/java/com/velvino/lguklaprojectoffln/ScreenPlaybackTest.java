package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Tapping a track plays it through AudioService; the controls, the seek bar and the time labels follow it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest
{
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenDriver.screens();
    }

    private final String section;

    public ScreenPlaybackTest(String section)
    {
        this.section = section;
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() throws Exception
    {
        ScreenDriver driver = new ScreenDriver();
        driver.open(section);
        AudioService service = driver.audio.get();

        driver.tap(driver.row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("0:03", driver.text(R.id.time_total));
        driver.wait(1000);
        assertEquals("0:01", driver.text(R.id.time_current));

        // Paused, the current time blinks.
        driver.tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        Set<Integer> seen = new HashSet<Integer>();
        for(int i = 0; i < 3; i++, driver.wait(500))
            seen.add(driver.screen.findViewById(R.id.time_current).getVisibility());
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));
        driver.tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        driver.tap(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        driver.tap(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar)driver.screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2500);
        listener.onProgressChanged(seekBar, 2500, true);
        listener.onStopTrackingTouch(seekBar);
        driver.pump();
        assertTrue(service.getPosition() >= 2500);

        driver.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
