package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job: "go to current track" in the options menu; the screens answer that there is none. */
public class ScreenGotoCurrentTrackTest extends ScreenTest
{
    public ScreenGotoCurrentTrackTest(String section)
    {
        super(section);
    }

    @Test
    public void saysThereIsNoCurrentTrack()
    {
        open();
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
