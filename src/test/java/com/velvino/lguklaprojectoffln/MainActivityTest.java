/*
 * Opens MainActivity under Robolectric and finds its section list as the first child of the
 * content view. It then checks the number of entries, the title at one position and which activity
 * a click on that position starts.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void listsEverySectionAndOpensTheChosenScreen()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView)((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(41, list.getCount());
        assertEquals(main.getString(R.string.Audio540237_activity_title), list.getItemAtPosition(28));

        // The click gets position 28 and id 28 and no row view, and the intent recorded by the
        // shadow must name the Audio540237 activity.
        list.performItemClick(null, 28, 28);
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("com.velvino.lguklaprojectoffln.Audio540237", started.getComponent().getClassName());
    }
}
