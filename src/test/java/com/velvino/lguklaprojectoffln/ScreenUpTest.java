/*
 * Checks that each screen titles its action bar with its Audio<section>_activity_title string and
 * shows Up, and that choosing home starts MainActivity and finishes the screen.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;

/** Job: the screen titles its action bar and goes Up to the launcher, its parent. */
public class ScreenUpTest extends ScreenTest
{
    public ScreenUpTest(String section)
    {
        super(section);
    }

    @Test
    public void showsItsTitleAndGoesUpToTheLauncher()
    {
        open();
        ActionBar bar = ((AppCompatActivity)screen).getSupportActionBar();
        assertEquals(screen.getString(screen.getResources().getIdentifier("Audio" + section + "_activity_title",
                "string", screen.getPackageName())), bar.getTitle().toString());
        // Tests the DISPLAY_HOME_AS_UP bit among the display options.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        menu(android.R.id.home);
        // The Up navigation target must be the launcher activity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
