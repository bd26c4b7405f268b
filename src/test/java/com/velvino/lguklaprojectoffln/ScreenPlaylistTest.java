package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each screen loads its section's playlist and shows its tracks. */
public class ScreenPlaylistTest extends ScreenTest
{
    public ScreenPlaylistTest(String section)
    {
        super(section);
    }

    @Test
    public void showsTheSectionsTracks()
    {
        assertEquals(2, screen.list().getAdapter().getItemCount());
        assertEquals("Tone A", screen.rowTitle(0));
        assertEquals("Tone B", screen.rowTitle(1));
        assertEquals(screen.app.getString(R.string.no_track), screen.text(R.id.track_title));
    }
}
