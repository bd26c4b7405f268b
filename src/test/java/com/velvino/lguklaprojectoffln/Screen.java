package com.velvino.lguklaprojectoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Drives one section's screen as a user does: opened from the launcher, with the app's own
 * services behind it (the screen binds AudioService and AudioCacheService, and the services it
 * starts are run). Not a test: the screen tests share it.
 */
final class Screen
{
    /** The sections whose screens the tests run over. */
    static Collection<Object[]> sections()
    {
        List<Object[]> list = new ArrayList<>();
        for(String id : new String[]{"540152", "540154", "540155", "540159", "540162", "540165", "540168", "540170", "540173", "540175"})
            list.add(new Object[]{id});
        return list;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final String id;
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    final List<Intent> started = new ArrayList<>();
    ActivityController<? extends Activity> controller;
    Activity activity;

    Screen(String id) throws Exception
    {
        this.id = id;
        // Background tasks (track info) run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The phone's part: its media player knows both asset tracks (2 s and 3 s).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String track : new String[]{"audio/tone_a.ogg", "audio/tone_b.ogg"})
        {
            AssetFileDescriptor afd = app.getAssets().openFd(track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(track.endsWith("a.ogg") ? 2000 : 3000, 0));
            afd.close();
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView)((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);
        for(int i = 0; i < sections.getCount(); i++)
            if(sections.getItemAtPosition(i).equals(app.getString(R.string.class.getField("Audio" + id + "_activity_title").getInt(null))))
                sections.performItemClick(null, i, i);
        open(shadowOf(main).getNextStartedActivity());
    }

    /** Leaves the screen and ends the services, so that nothing of them outlives the test. */
    void close()
    {
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
    }

    /** Opens the screen again, as after the user left it and came back from the launcher. */
    void restart() throws Exception
    {
        controller.pause().stop().destroy();
        open(new Intent(app, activity.getClass()));
    }

    private void open(Intent intent) throws Exception
    {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        run();
    }

    /** Lets the main thread and every service the app started do their work. */
    void run() throws Exception
    {
        for(int round = 0; round < 20; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if(started == null)
                return;
            this.started.add(started);
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if(started.getAction() == null && type == AudioCacheService.class)
                continue; // Robolectric lists a bind among the started services: it is no command
            if(type == AudioService.class)
                audio.withIntent(started).startCommand(0, 0);
            else if(type == AudioCacheService.class)
                cache.withIntent(started).startCommand(0, 0);
            else
            {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), started).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, started);
            }
        }
    }

    /**
     * Has the section's playlist manager load the given playlist, as if it had been saved there
     * before (the screen then shows it).
     */
    void load(Playlist playlist) throws Exception
    {
        String file = "Audio" + id + "_playlist.json";
        new Playlist.PlaylistLoader(playlist).save(app, file);
        Method load = Class.forName("com.velvino.lguklaprojectoffln.Audio" + id + "_PlaylistManager")
                .getDeclaredMethod("createLoadIntent", android.content.Context.class, String.class);
        load.setAccessible(true);
        app.startService((Intent)load.invoke(null, app, file));
        run();
    }

    /** Lets the given time pass on the main thread. */
    void wait(int millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    RecyclerView list()
    {
        return activity.findViewById(R.id.recycler);
    }

    String rowTitle(int row)
    {
        return ((TextView)list().getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    void tap(int row) throws Exception
    {
        list().getChildAt(row).performClick();
        run();
    }

    void click(int viewId) throws Exception
    {
        activity.findViewById(viewId).performClick();
        run();
    }

    String text(int viewId)
    {
        return ((TextView)activity.findViewById(viewId)).getText().toString();
    }

    /** Chooses an entry of the options menu. */
    void menu(int itemId) throws Exception
    {
        shadowOf(activity).clickMenuItem(itemId);
        run();
    }

    /** Presses the given button (DialogInterface.BUTTON_...) of the dialog on show. */
    void answer(int button) throws Exception
    {
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run();
    }

    /** Long-presses a row and chooses the entry with the given title in its context menu. */
    void contextMenu(int row, int titleId) throws Exception
    {
        list().getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for(int i = 0; i < entries.getCount(); i++)
            if(((MenuItem)entries.getItemAtPosition(i)).getTitle().toString().equals(app.getString(titleId)))
            {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        throw new AssertionError("no context menu entry " + app.getString(titleId));
    }
}
