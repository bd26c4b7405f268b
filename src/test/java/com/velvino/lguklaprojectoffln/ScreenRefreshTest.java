/*
 * Checks that the refresh menu item sends the section manager's EXPAND action, writes the
 * section's playlist JSON file and keeps the two tracks listed, and that a refresh during playback
 * leaves the service on the playing track.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Job: refresh expands the section's playlist through its manager and saves it. */
public class ScreenRefreshTest extends ScreenTest
{
    public ScreenRefreshTest(String section)
    {
        super(section);
    }

    @Test
    public void refreshExpandsAndSavesThePlaylist()
    {
        open();
        menu(R.id.refresh);
        boolean expanded = false;
        // Scans every service intent that settle() recorded during open and refresh.
        for(Intent intent : sent)
            expanded |= ("com.velvino.lguklaprojectoffln.Audio" + section + ".PlaylistManager.action.EXPAND").equals(intent.getAction());
        assertTrue(expanded);
        assertTrue(app.getFileStreamPath("Audio" + section + "_playlist.json").exists());
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshWhilePlayingKeepsTheServiceOnThePlayingTrack()
    {
        open();
        tap(1);
        menu(R.id.refresh);
        assertEquals("Tone B", audio.getCurrentItem().title);
        // Index 1 is the tapped Tone B; the refreshed playlist must keep pointing at it.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }
}
