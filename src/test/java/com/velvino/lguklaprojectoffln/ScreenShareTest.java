/*
 * Checks that sharing a track from its context menu, and the playing track from the share menu
 * item, starts ACTION_SEND with the listening_to text built from the title, and that the app name
 * is used when both title and uri are empty.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Job: sharing a track from its context menu, and what is playing from the share action. */
public class ScreenShareTest extends ScreenTest
{
    public ScreenShareTest(String section)
    {
        super(section);
    }

    /**
     * Takes the next started activity, so each call consumes one share intent.
     */
    private String shared()
    {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesTheChosenTrackAndThePlayingOne()
    {
        open();
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), shared());
        tap(1);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone B"), shared());
    }

    @Test
    public void sharesTheAppNameForATrackWithNeitherTitleNorAddress()
    {
        open();
        // Empties the adapter's item in place; the screen has to read that same object when it
        // shares.
        AudioItem item = ((PlaylistAdapter)list().getAdapter()).getItem(0);
        item.title = "";
        item.uri = "";
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared());
    }
}
