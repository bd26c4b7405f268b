package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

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
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView)row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Tone B", ((TextView)row(1).findViewById(R.id.title)).getText().toString());
    }
}
