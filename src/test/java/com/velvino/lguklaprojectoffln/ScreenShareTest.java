package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Job: share, from the options menu (what plays) and from a track's context menu (that track). */
public class ScreenShareTest extends ScreenTest
{
    public ScreenShareTest(String section)
    {
        super(section);
    }

    private String shared()
    {
        Intent send = shadowOf(screen).getNextStartedActivity();
        if(Intent.ACTION_CHOOSER.equals(send.getAction()))
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesWhatPlaysAndTheChosenTrack()
    {
        open();
        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Tone B", shared());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone A", shared());
    }
}
