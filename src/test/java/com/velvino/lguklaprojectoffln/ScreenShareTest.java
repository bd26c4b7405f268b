package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Collection;

/** The share action shares what plays; the track context menu shares the chosen track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenShareTest
{
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenDriver.screens();
    }

    private final String section;

    public ScreenShareTest(String section)
    {
        this.section = section;
    }

    private static String sharedText(ScreenDriver driver)
    {
        Intent share = shadowOf(driver.screen).getNextStartedActivity();
        if(Intent.ACTION_CHOOSER.equals(share.getAction()))
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesThePlayingTrackAndAChosenOne() throws Exception
    {
        ScreenDriver driver = new ScreenDriver();
        driver.open(section);
        driver.tap(driver.row(1));
        driver.menu(R.id.share);
        assertEquals("Listening to Tone B", sharedText(driver));

        driver.choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", sharedText(driver));
    }
}
