package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/** Refresh has the section's playlist manager expand the playlist; the screen shows the result and it is saved. */
public class ScreenRefreshTest extends ScreenTest
{
    public ScreenRefreshTest(String section)
    {
        super(section);
    }

    @Test
    public void expandsAndSavesThePlaylist() throws Exception
    {
        File saved = new File(screen.app.getFilesDir(), "Audio" + screen.id + "_playlist.json");
        screen.menu(R.id.refresh);
        assertTrue(saved.isFile());
        assertEquals(2, screen.list().getAdapter().getItemCount());
        assertEquals("Tone A", screen.rowTitle(0));
    }
}
