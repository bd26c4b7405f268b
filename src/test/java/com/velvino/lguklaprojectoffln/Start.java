package com.velvino.lguklaprojectoffln;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity shown = main;
        String section = System.getProperty("section", "");
        if(!section.isEmpty())
        {
            ListView list = findList(main.getWindow().getDecorView());
            for(int i = 0; i < list.getCount(); i++)
                if(list.getItemAtPosition(i).toString().endsWith(section))
                    list.performItemClick(null, i, i);
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        print(shown.getWindow().getDecorView());
    }

    private static ListView findList(View view)
    {
        if(view instanceof ListView)
            return (ListView)view;
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                ListView found = findList(((ViewGroup)view).getChildAt(i));
                if(found != null)
                    return found;
            }
        return null;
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
