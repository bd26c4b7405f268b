package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** "Go to current track" in the options menu answers as the screens have it: there is no current track to go to. */
public class ScreenGoToCurrentTrackTest extends ScreenTest
{
    public ScreenGoToCurrentTrackTest(String section)
    {
        super(section);
    }

    @Test
    public void saysThereIsNoCurrentTrack() throws Exception
    {
        screen.menu(R.id.goto_current_track);
        assertEquals(screen.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
