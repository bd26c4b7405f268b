package com.velvino.lguklaprojectoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Opens a section screen from the launcher and works it as a user does. The phone's part is done
 * here too: its media player knows the two asset tones, the services the screen binds are the
 * app's own, and what the screen starts is handed to them.
 */
public class ScreenDriver
{
    /** The screens the screen tests run over. */
    static final String[] SCREENS = {"540176", "540177", "540185", "540191", "540192", "540195", "540196", "540197", "540198", "540199"};

    static Collection<Object[]> screens()
    {
        List<Object[]> list = new ArrayList<Object[]>();
        for(String screen : SCREENS)
            list.add(new Object[]{screen});
        return list;
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /** Services the screen started that are neither of the two above, oldest first. */
    final List<Intent> started = new ArrayList<Intent>();
    ActivityController<? extends Activity> controller;
    Activity screen;

    ScreenDriver() throws IOException
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String track : new String[]{"audio/tone_a.ogg", "audio/tone_b.ogg"})
        {
            AssetFileDescriptor afd = app.getAssets().openFd(track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(track.endsWith("a.ogg") ? 2000 : 3000, 0));
            afd.close();
        }
        ComponentName audioName = new ComponentName(app, AudioService.class);
        for(String action : new String[]{"START", "PLAY"})
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.velvino.lguklaprojectoffln.audio.action." + action, null, app, AudioService.class), audioName, audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /** Chooses the section in the launcher and shows the screen it opens. */
    Activity open(String section) throws ClassNotFoundException
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView)((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0);
        for(int i = 0; i < list.getCount(); i++)
            if(list.getItemAtPosition(i).toString().endsWith(section))
                list.performItemClick(null, i, i);
        Intent next = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        screen = controller.get();
        pump();
        RecyclerView list2 = (RecyclerView)screen.findViewById(R.id.recycler);
        list2.measure(0, 0);
        list2.layout(0, 0, 480, 800);
        return screen;
    }

    /** Leaves the screen the way the back key does. */
    void close()
    {
        controller.pause().stop().destroy();
        pump();
    }

    /** Runs what is due on the main thread and hands the services what the screen started. */
    void pump()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
        {
            String action = intent.getAction();
            if(action != null && action.endsWith(".START"))
                continue;  // the bind intent
            if(intent.getComponent().getClassName().equals(AudioService.class.getName()))
                audio.withIntent(intent).startCommand(0, 0);
            else if(intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
            {
                if(action != null)
                    cache.withIntent(intent).startCommand(0, 0);
            }
            else
                started.add(intent);
        }
    }

    void wait(int millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    View row(int index)
    {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    void tap(View view)
    {
        view.performClick();
        pump();
    }

    void tap(int id)
    {
        tap(screen.findViewById(id));
    }

    void menu(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and returns the labels of the context menu it opens. */
    List<String> contextMenu(int row)
    {
        row(row).performLongClick();
        pump();
        ListAdapter items = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<String>();
        for(int i = 0; i < items.getCount(); i++)
            labels.add(items.getItem(i).toString());
        return labels;
    }

    /** Long-presses the row and chooses the context menu entry with that label. */
    void choose(int row, int label)
    {
        int index = contextMenu(row).indexOf(screen.getString(label));
        ((AlertDialog)ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        pump();
    }

    /** Waits (up to 10 s) for the track info dialog that a background lookup opens. */
    android.app.Dialog trackInfo() throws InterruptedException
    {
        for(int i = 0; i < 200; i++)
        {
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if(dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog;
            Thread.sleep(50);
            pump();
        }
        throw new AssertionError("no track info shown");
    }

    static String text(android.app.Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static List<String> list(String... items)
    {
        return Arrays.asList(items);
    }
}
