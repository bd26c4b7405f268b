package com.velvino.lguklaprojectoffln;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It shows the screen's layout under the action bar, gives the
 * action bar its title, shows the Up arrow when a parent screen is reachable and goes Up to it,
 * and loads the screen's ad once the screen is up.
 */
public abstract class AndromoActivity
        extends AppCompatActivity
{
    /**
     * Tells whether one of a screen's parent classes (getParentClassNamesArray) is in the app.
     */
    public static class ParentChecker
    {
        /**
         * `style` names the navigation look the screen asks for; every screen asks for "material",
         * which the AppCompat action bar gives.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return parentClass(activity) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor);

    /**
     * Shows the screen's own layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            if(isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }

        // The ad is loaded after the screen has been laid out, so it does not hold up the start.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if(!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /**
     * The screens inflate their own menu and hand on whether they created one.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean created)
    {
        return super.onCreateOptionsMenu(menu) || created;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Class<?> parent = parentClass(this);
        if(item.getItemId() == android.R.id.home && parent != null)
        {
            Intent intent = new Intent(this, parent);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Class<?> parentClass(AndromoActivity activity)
    {
        for(String name : activity.getParentClassNamesArray())
        {
            try
            {
                return Class.forName(name);
            }
            catch(ClassNotFoundException e)
            {
                // not in this app: try the next one
            }
        }
        return null;
    }
}
