/*
 * Shows one list row per SECTION_TITLES entry, using its resolved title string. When a row is
 * tapped, that entry's resource name is turned into an activity class name in the app's package,
 * and that activity is started. One array drives both the rows and the launch target, so a row's
 * position is always its index in the array.
 */
package com.velvino.lguklaprojectoffln;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start of the app: lists the audio sections by their titles and opens the chosen one. Each
 * section's screen is the class named like its title resource, AudioNNNNNN.
 */
public class MainActivity
        extends AppCompatActivity
        implements AdapterView.OnItemClickListener
{
    /**
     * The order here is the order on screen. Each entry's resource name must start with its screen
     * class name followed by an underscore, because onItemClick derives the class from that name.
     */
    private static final int[] SECTION_TITLES = {
            R.string.Audio540152_activity_title,
            R.string.Audio540154_activity_title,
            R.string.Audio540155_activity_title,
            R.string.Audio540159_activity_title,
            R.string.Audio540162_activity_title,
            R.string.Audio540165_activity_title,
            R.string.Audio540168_activity_title,
            R.string.Audio540170_activity_title,
            R.string.Audio540171_activity_title,
            R.string.Audio540173_activity_title,
            R.string.Audio540175_activity_title,
            R.string.Audio540176_activity_title,
            R.string.Audio540177_activity_title,
            R.string.Audio540185_activity_title,
            R.string.Audio540191_activity_title,
            R.string.Audio540192_activity_title,
            R.string.Audio540195_activity_title,
            R.string.Audio540196_activity_title,
            R.string.Audio540197_activity_title,
            R.string.Audio540198_activity_title,
            R.string.Audio540199_activity_title,
            R.string.Audio540200_activity_title,
            R.string.Audio540201_activity_title,
            R.string.Audio540203_activity_title,
            R.string.Audio540204_activity_title,
            R.string.Audio540206_activity_title,
            R.string.Audio540207_activity_title,
            R.string.Audio540208_activity_title,
            R.string.Audio540237_activity_title,
            R.string.Audio540238_activity_title,
            R.string.Audio540241_activity_title,
            R.string.Audio540242_activity_title,
            R.string.Audio540243_activity_title,
            R.string.Audio540245_activity_title,
            R.string.Audio540246_activity_title,
            R.string.Audio540247_activity_title,
            R.string.Audio540249_activity_title,
            R.string.Audio540251_activity_title,
            R.string.Audio540254_activity_title,
            R.string.Audio540255_activity_title,
            R.string.Audio540261_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The titles are resolved once, when the screen is created, into the strings of the
        // current configuration.
        String[] titles = new String[SECTION_TITLES.length];
        for(int i = 0; i < titles.length; i++)
            titles[i] = getString(SECTION_TITLES[i]);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The launch target comes from the resource entry name, not the displayed text, so
        // translated titles do not change which screen opens.
        String name = getResources().getResourceEntryName(SECTION_TITLES[position]);
        // Everything before the first underscore becomes the simple class name. For example,
        // Audio540152_activity_title gives Audio540152, which is started as the package name plus
        // .Audio540152.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + name.substring(0, name.indexOf('_'))));
    }
}
