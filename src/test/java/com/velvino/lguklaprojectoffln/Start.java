package com.velvino.lguklaprojectoffln;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, the phone's stand-in, and prints what the launcher shows; with
 * -Dsection=NNNNNN it chooses that section and prints what its screen shows. Not a test: the
 * README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        String section = System.getProperty("section", "");
        Activity shown;
        if(section.isEmpty())
            shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        else
        {
            // the phone's part (media files, service binders) as the screen tests give it
            ScreenTest phone = new ScreenTest(section) {};
            phone.phone();
            shown = phone.open();
        }
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        if(view.getVisibility() != View.VISIBLE)
            return;
        if(view instanceof ListView)
        {
            ListView list = (ListView)view;
            for(int i = 0; i < list.getCount(); i++)
                System.out.println(list.getItemAtPosition(i));
            return;
        }
        if(view instanceof TextView && ((TextView)view).getText().length() > 0)
            System.out.println(((TextView)view).getText());
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                print(((ViewGroup)view).getChildAt(i));
    }
}
