/*
 * Runs each class whose source file name ends in _PlaylistManager.java through the same scenarios:
 * loading a saved playlist, refusing a stale one, expanding playlist files served by a local HTTP
 * server, and cancelling loads and expansions part way through. Intents go straight to
 * onHandleIntent by reflection or to onStartCommand by a direct call, so each step runs on the
 * calling thread unless a test starts its own. Outcomes are read from the local broadcasts the
 * manager sends, which received reduces to action and status after the main looper has delivered
 * them. Reflection also swaps the manager's base context and sets its static current playlist.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Each playlist manager, started with the actions and extras the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String EXTRA = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
    private static HttpServer server;
    private static String base;
    /**
     * Set by the test that needs them: slowRequest opens when the server receives a slow.pls
     * request, and release lets that request finish.
     */
    private static CountDownLatch slowRequest, release;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        List<Object[]> list = new ArrayList<Object[]>();
        // The path is relative to the working directory, so the runner must start in the module
        // folder, and each matching file gives one run named after its class.
        for (String name : new File("src/main/java/com/velvino/lguklaprojectoffln").list())
            if (name.endsWith("_PlaylistManager.java"))
                list.add(new Object[]{name.replace(".java", "")});
        return list;
    }

    private final String name;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    public PlaylistManagerTest(String name)
    {
        this.name = name;
        // For example, a class named Audio540152_PlaylistManager gives
        // com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager., which begins its action and
        // broadcast names.
        prefix = "com.velvino.lguklaprojectoffln." + name.replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    @BeforeClass
    public static void serve() throws Exception
    {
        // Port 0 lets the system choose a free loopback port, and base is built from the chosen
        // port after the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A slow.pls request signals the test and then blocks for up to 10 seconds until
            // release opens, which keeps a fetch in progress while CANCEL is sent; after that it
            // gets the M3U body like any path other than /list.pls.
            if (exchange.getRequestURI().getPath().endsWith("slow.pls"))
            {
                slowRequest.countDown();
                try
                {
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            // /list.pls returns a PLS with one entry pointing at base + pls, titled Pls One with
            // length -1. Any other path returns an M3U with a length -1 entry at base + radio and
            // a 123-second entry with the relative path song.mp3.
            byte[] body = (exchange.getRequestURI().getPath().equals("/list.pls")
                    ? "[playlist]\nNumberOfEntries=1\nFile1=" + base + "pls\nTitle1=Pls One\nLength1=-1\nVersion=2\n"
                    : "#EXTM3U\n#EXTINF:-1,Radio One\n" + base + "radio\n#EXTINF:123,Song\nsong.mp3\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stop()
    {
        server.stop(0);
    }

    /**
     * Saves a one-track playlist with the id Section/playlist_0 under the given file name in the
     * app's storage and returns it, so a test can load it back or make it the manager's current
     * playlist.
     */
    private Playlist saved(String filename) throws Exception
    {
        Playlist playlist = new Playlist.PlaylistBuilder("Section/playlist_0", "Section")
                .addTracks(new String[]{"audio/tone_a.ogg"}, new String[]{"Tone A"}, new String[]{""},
                        new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, filename);
        return playlist;
    }

    /** Creates the manager; when tracks are given, they stand in for the section's resource arrays. */
    private IntentService manager(final String... files) throws Exception
    {
        IntentService service = Robolectric.buildService(
                Class.forName("com.velvino.lguklaprojectoffln." + name).asSubclass(IntentService.class)).create().get();
        // When files are given, the base context is replaced by one whose getStringArray answers
        // id 1 with the files, id 4 with three track types (one asset, two playlists) and any
        // other id with the titles A, B, C. These are the ids that expandIntent sends.
        if (files.length > 0)
        {
            final Resources real = app.getResources();
            final Resources fake = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
            {
                @Override
                public String[] getStringArray(int id)
                {
                    return id == 1 ? files : id == 4 ? new String[]{"asset", "playlist", "playlist"} : new String[]{"A", "B", "C"};
                }
            };
            setBase(service, new ContextWrapper(app)
            {
                @Override
                public Resources getResources()
                {
                    return fake;
                }
            });
        }
        // Registers on the application's LocalBroadcastManager and collects each matching
        // broadcast, in order, into broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
        return service;
    }

    /** Puts a context of the test's own between the manager and the application. */
    private static void setBase(IntentService service, Context base) throws Exception
    {
        // Writes ContextWrapper's private mBase field directly because the service has already
        // been created and attached; the manager's context calls then go to the given wrapper.
        Field baseField = ContextWrapper.class.getDeclaredField("mBase");
        baseField.setAccessible(true);
        baseField.set(service, base);
    }

    private IntentFilter filter(String... names)
    {
        IntentFilter filter = new IntentFilter();
        for (String n : names)
            filter.addAction(prefix + "broadcast." + n);
        // An IntentFilter accepts an intent only if the filter holds every category the intent
        // has, so the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** What the service's worker thread does with a queued intent. */
    private void handle(IntentService service, Intent intent) throws Exception
    {
        // getDeclaredMethod looks only at the manager class itself, so that class must declare
        // onHandleIntent, and the call runs on the calling thread rather than the IntentService
        // worker.
        Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    private Intent intent(String action)
    {
        return new Intent(prefix + "action." + action, null, app, Object.class);
    }

    private Intent expandIntent()
    {
        // Resource ids 1 to 4 are the ones the fake resources in manager answer, and the expanded
        // playlist is to be saved as expanded.json.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The manager's own current playlist, as the screens hand it over before an EXPAND. */
    private void setCurrent(IntentService service, Playlist playlist) throws Exception
    {
        // Sets every static field of type Playlist on the manager class, so the field is found
        // without needing its name.
        for (Field f : service.getClass().getDeclaredFields())
            if (f.getType() == Playlist.class && java.lang.reflect.Modifier.isStatic(f.getModifiers()))
            {
                f.setAccessible(true);
                f.set(null, playlist);
            }
    }

    private String received()
    {
        // Idling first delivers broadcasts posted to the main looper. Each broadcast then becomes
        // its action without the prefix, a space, its STATUS extra and a semicolon, for example
        // PLAYLIST_LOADED null; when no status is set.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (Intent i : broadcasts)
            s.append(i.getAction().replace(prefix + "broadcast.", "")).append(' ')
                    .append(i.getStringExtra(EXTRA + "STATUS")).append(';');
        return s.toString();
    }

    @Test
    public void loadsASavedPlaylist() throws Exception
    {
        saved("saved.json");
        IntentService service = manager();
        // The one-day maximum age, 86400000 ms, is far longer than the file's age, so the load
        // succeeds.
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("PLAYLIST_LOADED null;", received());
        assertEquals("Section/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void refusesAStalePlaylist() throws Exception
    {
        saved("stale.json");
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given below, so the manager
        // must report STALE.
        Thread.sleep(5);
        IntentService service = manager();
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", "stale.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED STALE;", received());
    }

    @Test
    public void aLoadStoppedWhileItReadsIsNotLeftLoading() throws Exception
    {
        saved("stopped.json");
        final IntentService service = manager();
        // This wrapper destroys the manager at the moment the saved file is opened, so the load is
        // stopped while it reads, and the only broadcast expected is the cancelled-loading error.
        setBase(service, new ContextWrapper(app)
        {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException
            {
                service.onDestroy();
                return super.openFileInput(name);
            }
        });
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", "stopped.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("ERROR CANCELLED_LOADING;", received());
    }

    @Test
    public void aCancelWhileALoadCompletesDoesNotHandThePlaylistToTheAudioService() throws Exception
    {
        saved("completing.json");
        // Starts an AudioService with a play intent that names Section/playlist_0 and carries a
        // PendingIntent for loading, so the service is waiting for that playlist while the manager
        // loads it.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.withIntent(new Intent(audio.get().getPlayAction(), null, app, AudioService.class)
                .putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", "Section/playlist_0")
                .putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, new Intent("load", null, app, AudioService.class), 0)))
                .startCommand(0, 0);
        final IntentService service = manager();
        // read records that the file has been opened, so the CANCEL below is sent only after
        // reading and only once.
        final boolean[] read = new boolean[1];
        setBase(service, new ContextWrapper(app)
        {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException
            {
                read[0] = true;
                return super.openFileInput(name);
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode)
            {
                // The file is read and its playlist taken; the cancel comes as the status is stored.
                if (read[0])
                {
                    read[0] = false;
                    // CANCEL arrives through onStartCommand, as a second start of the service
                    // would, while onHandleIntent is still running on this thread.
                    service.onStartCommand(intent("CANCEL"), 0, 2);
                }
                return super.getSharedPreferences(name, mode);
            }
        });
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", "completing.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("ERROR CANCELLED_LOADING;", received());
        assertNull("the waiting audio service took the playlist of a cancelled load", audio.get().getPlaylist());
        audio.destroy();
    }

    @Test
    public void expandsThePlaylistFileAndSaves() throws Exception
    {
        IntentService service = manager("audio/tone_a.ogg", base + "list.m3u", base + "list.pls");
        setCurrent(service, saved("unused.json"));
        handle(service, expandIntent());
        assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", received());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        Playlist expanded = loader.getPlaylist(app);
        assertNotNull(expanded);
        assertEquals("Section/playlist_0", expanded.id);
        // 4 is the asset plus two entries from list.m3u plus one from list.pls, and the id is
        // still that of the current playlist.
        assertEquals(4, expanded.size());
        assertEquals(base + "radio", expanded.getUri(1));
        assertEquals(true, expanded.getItem(1).type.isLiveStream());
        // song.mp3 is relative, so it is resolved against base + list.m3u, which gives base +
        // song.mp3.
        assertEquals(base + "song.mp3", expanded.getUri(2));
        assertEquals("Song", expanded.getItem(2).title);
        assertEquals("Pls One", expanded.getItem(3).title);
        assertEquals(true, expanded.getItem(3).type.isLiveStream());
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception
    {
        slowRequest = new CountDownLatch(1);
        release = new CountDownLatch(1);
        final IntentService service = manager("audio/tone_a.ogg", base + "slow.pls", base + "list.pls");
        setCurrent(service, saved("unused.json"));
        final Exception[] failure = new Exception[1];
        // The expansion runs on its own thread because the server holds the slow.pls request until
        // CANCEL has been sent; any exception thrown there is kept and rethrown after join.
        Thread worker = new Thread(() -> {
            try
            {
                handle(service, expandIntent());
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
        });
        worker.start();
        assertEquals("the manager fetches the playlist file", true, slowRequest.await(10, TimeUnit.SECONDS));
        Intent cancel = intent("CANCEL");
        // CANCEL is sent while the fetch is blocked, and release then lets the server answer. The
        // manager must stop with a cancelled-expanding error and write no file.
        service.onStartCommand(cancel, 0, 2);
        release.countDown();
        worker.join(10000);
        if (failure[0] != null)
            throw failure[0];
        assertEquals("ERROR CANCELLED_EXPANDING;", received());
        assertEquals(false, new File(app.getFilesDir(), "expanded.json").exists());
    }

    @Test
    public void cancelBeforeAnExpansionIsReportedOnce() throws Exception
    {
        IntentService service = manager("audio/tone_a.ogg", base + "list.m3u", base + "list.pls");
        setCurrent(service, saved("unused.json"));
        // The cancel arrives with start id 1 before any expansion is handled, and it must still
        // stop the next EXPAND and produce exactly one error broadcast.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, expandIntent());
        assertEquals("ERROR CANCELLED_EXPANDING;", received());
        assertEquals(false, new File(app.getFilesDir(), "expanded.json").exists());
    }
}
