/*
 * Drives AudioCacheService through its action intents and direct calls against a local HTTP server
 * that serves the two Ogg asset tones, then checks the broadcasts, cache items and files that
 * result. setUp starts the server and registers a single receiver that records every AudioCache
 * broadcast in arrival order; sent() filters that record by action and extra. startService or
 * bindService must run first, because they set the controller that send() and tearDown use. After
 * each action, drain() runs the main looper and every helper service that was started, one intent
 * at a time, until none is left. tearDown destroys the service, stops the server and clears both
 * registered caches so the next test starts empty.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService started and bound as the screens do, its helper services run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, broadcast and extra name is this prefix plus a suffix such as
     * "AudioCache.action.START" or "extra.FROM_URI".
     */
    private static final String PREFIX = "com.velvino.lguklaprojectoffln.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver got, in arrival order; tests read it through sent().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private byte[] toneA;

    @Before
    public void setUp() throws Exception {
        toneA = read("audio/tone_a.ogg");
        final byte[] toneB = read("audio/tone_b.ogg");
        // Port 0 lets the system pick a free port, and backlog 0 takes the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The asset's length is passed as the response length, so a downloaded file's size can be
        // compared with toneA.length.
        server.createContext("/a.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, toneA.length);
            exchange.getResponseBody().write(toneA);
            exchange.close();
        });
        server.createContext("/b.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, toneB.length);
            exchange.getResponseBody().write(toneB);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // FileDeleter's background work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // A filter matches only intents whose categories it all lists, so adding CATEGORY_DEFAULT
        // lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // controller is only set by startService, so every test must have started the service
        // before this runs.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // The cache registry is static and outlives the service, so clearing both names keeps one
        // test's maps out of the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("saved.dat", null);
    }

    private byte[] read(String asset) throws Exception {
        try (InputStream in = app.getAssets().open(asset)) {
            return in.readAllBytes();
        }
    }

    private ServiceController<AudioCacheService> controller;

    private AudioCacheService startService() {
        Intent intent = new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class);
        // Creates the service and delivers the START intent as startId 1; every later command from
        // send() uses startId 2.
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        // The binder from onBind holds a reference to the service, and reading it through
        // serviceRef gives the same instance a bound screen would call.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceRef.get();
    }

    /** Starts the service, binds it and selects the shared cache file, as a screen does. */
    private AudioCacheService bindService() {
        AudioCacheService service = startService();
        // Selecting "audio_cache.dat" loads that cache; drain lets the load finish and its
        // broadcast arrive before the test goes on.
        service.switchToFile("audio_cache.dat");
        drain();
        return service;
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra." + extra, value);
        // Each command reuses startId 2, and drain then runs whatever the command set going.
        controller.withIntent(intent).startCommand(0, 2);
        drain();
    }

    /** Runs the services that were started, one intent at a time, and delivers their broadcasts. */
    private void drain() {
        try {
            // Idling first runs the main-thread work of the command just sent, which may start
            // helper services.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls, so each recorded intent is taken and
            // run here; looping until none remain also runs services started by earlier ones.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                // An intent addressed to AudioCacheService itself is taken off the queue without
                // being delivered; only the helper services are run.
                if (type != AudioCacheService.class) {
                    Object worker = Robolectric.buildService(type.asSubclass(android.app.Service.class), next).create().get();
                    // onHandleIntent is invoked through reflection on this thread, so the helper's
                    // work finishes synchronously before the next intent.
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(worker, next);
                }
                // Idling after each helper delivers its broadcasts and main-thread callbacks
                // before the next intent is taken.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // Class-lookup and reflection failures become test failures.
            throw new AssertionError(e);
        }
    }

    /** The given extra of each broadcast of the action, in order. */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                // A broadcast of the action that lacks the extra adds null to the list.
                values.add(intent.getStringExtra(PREFIX + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadsTwoTracksIntoTheMap() {
        AudioCacheService service = bindService();
        send("DOWNLOAD", "FROM_URI", base + "/a.ogg");
        send("DOWNLOAD", "FROM_URI", base + "/b.ogg");

        // a comes before b because each send drains before the next one starts.
        assertEquals(List.of(base + "/a.ogg", base + "/b.ogg"), sent("DOWNLOADED", "FROM_URI"));
        for (String uri : new String[] {base + "/a.ogg", base + "/b.ogg"}) {
            CacheItem item = service.getCacheItem(uri);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.complete);
            assertTrue(new File(service.getFilePath(uri)).isFile());
        }
        // A file cut short would not match the length the server sent.
        assertEquals(toneA.length, new File(service.getFilePath(base + "/a.ogg")).length());
    }

    @Test
    public void deletesOneDownloadedTrack() {
        AudioCacheService service = bindService();
        send("DOWNLOAD", "FROM_URI", base + "/a.ogg");
        send("DOWNLOAD", "FROM_URI", base + "/b.ogg");
        String path = service.getFilePath(base + "/a.ogg");

        send("DELETE", "FROM_URI", base + "/a.ogg");

        // Only a is reported deleted, and b's file must still be on disk.
        assertEquals(List.of(base + "/a.ogg"), sent("DELETED", "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(base + "/a.ogg"));
        assertTrue(new File(service.getFilePath(base + "/b.ogg")).isFile());
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        AudioCacheService first = bindService();
        send("DOWNLOAD", "FROM_URI", base + "/a.ogg");
        // Progress 1500, set after the download, must survive the save and the later load.
        first.setItemProgress(base + "/a.ogg", 1500);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        assertTrue(sent("SAVED", "FILENAME").contains("saved.dat"));
        String path = first.getFilePath(base + "/a.ogg");
        controller.destroy();
        // With both maps cleared after destroy, the second service has to read saved.dat from disk
        // instead of reusing the map in memory.
        AudioCacheService.registerCache("saved.dat", null);
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService second = bindService();
        second.switchToFile("saved.dat");
        drain();
        // An empty FILENAME; the expected broadcasts show that it reloads the current file,
        // saved.dat.
        send("LOAD_CACHE", "FILENAME", "");

        // Three LOADED broadcasts: audio_cache.dat from the first bindService, saved.dat from
        // switchToFile, and saved.dat again from the LOAD_CACHE with the empty name.
        assertEquals(List.of("audio_cache.dat", "saved.dat", "saved.dat"), sent("LOADED", "FILENAME"));
        CacheItem item = second.getCacheItem(base + "/a.ogg");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        assertEquals(1500, item.progress);
        assertEquals(path, second.getFilePath(base + "/a.ogg"));
    }

    @Test
    public void downloadOfAMissingUrlEndsInError() {
        AudioCacheService service = bindService();
        // The server has no context for /missing.ogg, so the request fails with 404.
        send("DOWNLOAD", "FROM_URI", base + "/missing.ogg");

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/missing.ogg").state);
        assertFalse(service.isCached(base + "/missing.ogg"));
        // Only the second ERROR broadcast's FILE extra is checked for the URL.
        assertTrue(sent("ERROR", "FILE").get(1).contains("/missing.ogg"));
        assertTrue(sent("DOWNLOADED", "FROM_URI").isEmpty());
    }

    @Test
    public void evictionPastTheSizeLimitDeletesTheOldestFile() {
        AudioCacheService service = bindService();
        send("DOWNLOAD", "FROM_URI", base + "/a.ogg");
        String path = service.getFilePath(base + "/a.ogg");

        // Queueing as many new items as the default cache size pushes the map past its limit, so
        // the oldest entry, a, is removed along with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemState(base + "/track" + i + ".ogg", CacheItem.CacheState.QUEUED);
        }
        drain();

        assertEquals(List.of(base + "/a.ogg"), sent("DELETED", "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(base + "/a.ogg"));
        // track0, the oldest of the queued items, stays in the map.
        assertTrue(service.hasItem(base + "/track0.ogg"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The handler blocks until the latch opens, so the download is still waiting for data when
        // the cancel arrives.
        server.createContext("/slow.ogg", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, toneA.length);
            exchange.getResponseBody().write(toneA);
            exchange.close();
        });
        AudioCacheService service = bindService();
        String uri = base + "/slow.ogg";
        service.downloadFile(uri);

        // The downloader runs on its own thread, as on the phone; the server holds the data back
        // until the cancel has been delivered.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The first recorded intent is the download request that downloadFile started.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        service.cancelDownload(uri);
        // The second is the cancel request from cancelDownload, queued behind the download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releasing the server only now ensures the cancel was handed over while the download was
        // still waiting for data.
        release.countDown();
        // Idling the downloader's own looper, read from its mServiceLooper field, runs its queued
        // intents.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        drain();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(sent("DOWNLOADED", "FROM_URI").isEmpty());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenToThatFile() {
        AudioCacheService service = bindService();
        String uri = base + "/a.ogg";
        service.downloadFile(uri);
        // Switching before drain means the download finishes while saved.dat is selected, yet it
        // must be recorded for audio_cache.dat, the file it was requested for.
        service.switchToFile("saved.dat");
        drain();

        assertEquals(List.of(uri), sent("DOWNLOADED", "FROM_URI"));
        assertFalse(service.hasItem(uri));
        // Clearing the registered map forces the switch back to reload audio_cache.dat from disk,
        // where the finished download must have been saved.
        AudioCacheService.registerCache("audio_cache.dat", null);
        service.switchToFile("audio_cache.dat");
        drain();
        assertTrue(service.isCached(uri));
        assertTrue(new File(service.getFilePath(uri)).isFile());
    }

    @Test
    public void aDownloadBeforeTheFirstSwitchIsKeptInTheSelectedMap() {
        // A screen that is not bound yet sends the download as an intent.
        AudioCacheService service = startService();
        // The intent arrives before any cache file is selected, and after the switch the item must
        // be found in audio_cache.dat's map.
        send("DOWNLOAD", "FROM_URI", base + "/a.ogg");
        service.switchToFile("audio_cache.dat");
        drain();

        assertTrue(service.isCached(base + "/a.ogg"));
    }

    @Test
    public void aLoadOfAFileThatIsNotCurrentDoesNotBlockItsLaterLoads() {
        AudioCacheService service = bindService();
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        // This load names saved.dat while audio_cache.dat is current.
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        service.switchToFile("saved.dat");
        send("LOAD_CACHE", "FILENAME", "");

        // The load made while saved.dat was not current must not stop the later switch and load;
        // LOADED is expected exactly once, naming saved.dat.
        assertEquals(List.of("saved.dat"), sent("LOADED", "FILENAME"));
    }

    @Test
    public void aDownloadRequestThatStartsNoDownloadLeavesTheForeground() {
        AudioCacheService service = bindService();
        send("DOWNLOAD", "FROM_URI", base + "/a.ogg");

        // a is already cached, so this request starts no download and is answered with
        // ALREADY_IN_CACHE.
        service.downloadFile(base + "/a.ogg");
        drain();
        assertEquals(List.of(base + "/a.ogg"), sent("ALREADY_IN_CACHE", "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, downloadFile returns false and the service must still leave the
        // foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(base + "/b.ogg"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDeleteThatFinishesAfterDestroyStillResetsTheEntry() {
        AudioCacheService service = bindService();
        send("DOWNLOAD", "FROM_URI", base + "/a.ogg");
        // With the executor set in setUp, the delete's background work runs at once, but its
        // result waits on the main looper until after destroy.
        service.deleteCached(base + "/a.ogg");
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // findCache reads the static registry, so the entry can still be checked after the service
        // is gone.
        assertFalse(AudioCacheService.findCache("audio_cache.dat").isCached(base + "/a.ogg"));
    }
}
