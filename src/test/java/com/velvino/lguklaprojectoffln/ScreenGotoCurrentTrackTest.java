package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowToast;

import java.util.Collection;

/** "Go to current track" in the options menu answers as the screens write it: with the no-current-track notice. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenGotoCurrentTrackTest
{
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenDriver.screens();
    }

    private final String section;

    public ScreenGotoCurrentTrackTest(String section)
    {
        this.section = section;
    }

    @Test
    public void tellsThatThereIsNoCurrentTrack() throws Exception
    {
        ScreenDriver driver = new ScreenDriver();
        driver.open(section);
        driver.menu(R.id.goto_current_track);
        assertEquals(driver.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
