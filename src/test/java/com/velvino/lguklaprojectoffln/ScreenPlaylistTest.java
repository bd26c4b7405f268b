/*
 * Checks that each section screen lists the two tracks Tone A and Tone B, and that tapping a track
 * replaces another section's playlist in AudioService with the screen's own.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** Job: the section's playlist loads and its tracks show. */
public class ScreenPlaylistTest extends ScreenTest
{
    public ScreenPlaylistTest(String section)
    {
        super(section);
    }

    @Test
    public void showsTheSectionsTracks()
    {
        open();
        // list() measures and lays out the RecyclerView so that the row views exist.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView)row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Tone B", ((TextView)row(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playsItsOwnPlaylistAfterAnotherSectionPlayed()
    {
        // Another section plays Tone B and its screen is then destroyed, leaving that section's
        // playlist in the service.
        open(section.equals("540245") ? "540246" : "540245");
        tap(1);
        controller.pause().stop().destroy();
        open();
        tap(0);
        assertEquals("Tone A", audio.getCurrentItem().title);
        String id = audio.getPlaylist().id;
        // The id prefix "Audio" + section + "/" marks a playlist as this section's.
        assertTrue("playing " + id, id != null && id.startsWith("Audio" + section + "/"));
    }
}
