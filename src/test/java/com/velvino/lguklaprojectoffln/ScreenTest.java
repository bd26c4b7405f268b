/*
 * Is the base of the parameterised screen tests: each subclass runs once for every section string,
 * which picks the activity "Audio" + section and its resources. Before each test phone() builds
 * one real AudioService and one AudioCacheService, registers media info for the two asset tones,
 * and makes bindService hand out the services' binders. The helpers act on the screen through
 * open, tap, click, menu or contextMenu and then call settle(), which idles the main looper and
 * feeds started service intents to the services until none remain. shutDown() tears the screen and
 * services down and sets static cache state back.
 */
package com.velvino.lguklaprojectoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The phone around a playlist screen, shared by the screen job tests (each one parameterised over
 * the screens): its media player knows the two asset tones, binding hands over the real
 * AudioService and AudioCacheService, and every service a screen starts gets its intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest
{
    /**
     * The name pattern gives each run the name "Audio<section>".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each string becomes one parameter set, passed to the subclass constructor.
        for(String section : Arrays.asList("540152", "540154", "540155", "540159", "540162", "540165", "540168",
                "540170", "540171", "540173", "540175", "540176", "540177", "540185", "540191", "540192", "540195",
                "540196", "540197", "540198", "540199", "540200", "540201", "540203", "540204", "540206", "540207",
                "540208", "540237", "540238", "540241", "540242", "540243", "540245", "540246", "540247", "540249",
                "540251", "540254", "540255", "540261"))
            screens.add(new Object[]{section});
        return screens;
    }

    protected final String section;
    protected Application app;
    /**
     * The single AudioService instance; bindService returns its binder and settle() calls its
     * onStartCommand.
     */
    protected AudioService audio;
    protected AudioCacheService cache;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    /**
     * Replaced by every open() or launch, so it always refers to the latest screen.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;
    /** Every service intent the screens sent, in order. */
    protected final List<Intent> sent = new ArrayList<Intent>();

    protected ScreenTest(String section)
    {
        this.section = section;
    }

    @Before
    public void phone() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline on submission, so track info is ready as soon as a task starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the track info tasks finish when started
        // File-descriptor sources are keyed by offset alone, so a descriptor the screen opens
        // later on the same asset maps to the entry registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String track : new String[]{"audio/tone_a.ogg", "audio/tone_b.ogg"})
        {
            AssetFileDescriptor afd = app.getAssets().openFd(track);
            // Registers a duration of 2000 ms for tone_a and 3000 ms for tone_b, with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(track.endsWith("a.ogg") ? 2000 : 3000, 0));
            afd.close();
        }
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // Robolectric matches bind intents exactly, so both the START and PLAY actions of
        // AudioService map to its one binder.
        for(String action : new String[]{"START", "PLAY"})
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.velvino.lguklaprojectoffln.audio.action." + action, null, app, AudioService.class),
                    audioName, audio.onBind(null));
        // The cache service is bound with an intent that has no action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void shutDown()
    {
        // Some tests destroy their screen themselves, and a destroyed one must not be driven
        // again.
        if(screen != null && !screen.isDestroyed())
            controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        // Static state in AudioCacheService and AudioCacheMap outlives the service objects, so it
        // is set back for the shared cache file and this section's cache file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio" + section + "_cache.dat", null);
        AudioCacheMap.directory = "";
    }

    /** Opens the section from the launcher's list, as a user does. */
    protected Activity open()
    {
        return open(section);
    }

    /**
     * Starts MainActivity, clicks the row whose text equals the section's
     * Audio<section>_activity_title string, and builds the screen from the intent the launcher
     * started; the class therefore comes from the launcher's own mapping.
     */
    protected Activity open(String section)
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's ListView is the first child of the content view.
        ListView list = (ListView)((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);
        for(int i = 0; i < list.getCount(); i++)
            if(list.getItemAtPosition(i).equals(main.getString(main.getResources().getIdentifier(
                    "Audio" + section + "_activity_title", "string", main.getPackageName()))))
                list.performItemClick(null, i, i);
        Intent intent = shadowOf(main).getNextStartedActivity();
        try
        {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent);
        }
        catch(ClassNotFoundException e)
        {
            // A launcher intent naming an unknown class fails the test.
            throw new AssertionError(e);
        }
        screen = controller.setup().get();
        settle();
        return screen;
    }

    /**
     * Runs the main looper and hands every started service its intent, until nothing is left
     * (SetRingtoneService's intent is only recorded).
     */
    protected void settle()
    {
        // Each round delivers at most one intent, so one call handles up to 50; it returns as soon
        // as no started service is left.
        for(int round = 0; round < 50; round++)
        {
            // Idling first runs posted messages, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if(intent == null)
                return;
            sent.add(intent);
            String name = intent.getComponent().getClassName();
            try
            {
                Class<?> service = Class.forName(name);
                // The round number serves as the start id.
                if(service == AudioService.class)
                    audio.onStartCommand(intent, 0, round);
                else if(service == AudioCacheService.class)
                {
                    // Only intents with an action are delivered; the bind intent also shows up as
                    // a started service.
                    if(intent.getAction() != null) // a bind intent carries none
                        cache.onStartCommand(intent, 0, round);
                }
                else if(IntentService.class.isAssignableFrom(service) && service != SetRingtoneService.class) // its own test sets sounds
                {
                    // Any other IntentService is created with the intent, and its protected
                    // onHandleIntent is called reflectively on the test thread.
                    Object started = Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get();
                    Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(started, intent);
                }
            }
            catch(ReflectiveOperationException e)
            {
                // Reflection failures fail the test.
                throw new AssertionError(e);
            }
        }
    }

    protected RecyclerView list()
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without an exact measure and a layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    protected View row(int position)
    {
        // Only positions that fit in the 1000 by 2000 layout have a view holder.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected void tap(int position)
    {
        row(position).performClick();
        settle();
    }

    protected void click(int viewId)
    {
        screen.findViewById(viewId).performClick();
        settle();
    }

    protected void menu(int itemId)
    {
        shadowOf(screen).clickMenuItem(itemId);
        settle();
    }

    /** Long-presses the row and chooses the context menu item with that title. */
    protected void contextMenu(int position, int titleId)
    {
        // Collects the row's context menu items as a long press would, then matches them by title
        // text.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for(int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if(item.getTitle().toString().equals(screen.getString(titleId)))
            {
                screen.onContextItemSelected(item);
                settle();
                return;
            }
        }
        // Reached only when no item carries that title.
        throw new AssertionError("no context menu item " + screen.getString(titleId));
    }

    protected String text(int viewId)
    {
        return ((TextView)screen.findViewById(viewId)).getText().toString();
    }
}
