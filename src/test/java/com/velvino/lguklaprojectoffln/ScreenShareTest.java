package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** A track is shared from its context menu, and the share action shares what is playing. */
public class ScreenShareTest extends ScreenTest
{
    public ScreenShareTest(String section)
    {
        super(section);
    }

    private String sharedText()
    {
        Intent send = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() throws Exception
    {
        screen.contextMenu(0, R.string.audio_context_menu_share);
        assertTrue(sharedText().contains("Tone A"));

        screen.tap(1);
        screen.menu(R.id.share);
        assertTrue(sharedText().contains(screen.app.getString(R.string.listening_to, "Tone B")));
    }
}
