/*
 * Runs the three info tasks against local sources and records every listener callback in heard, in
 * order. Stream tests serve a page from a loopback HttpServer. Tag tests register metadata or an
 * exception with Robolectric's ShadowMediaMetadataRetriever for the exact data source the task
 * will open. Each test executes a task, waits for it with finish, then asserts on heard, which
 * holds results, error URLs and codes alike.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    private HttpServer server;
    /**
     * Shared by all listeners: a result adds one entry and an error adds the URL then the code, so
     * its size tells how many callbacks came.
     */
    private final List<Object> heard = new ArrayList<>();

    @After
    public void stopServer()
    {
        // Tag tests never create a server, so it stays null; stop(0) closes at once and frees the
        // port.
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** Serves page as the status page of a stream on 127.0.0.1 (none when null) and returns the stream's URL. */
    private String streamServing(String page) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The page exists only at /7.html while the returned URL names the stream, so the stream
        // tests depend on the task reaching that path; with a null page only /none exists, and the
        // request gets the server's 404.
        server.createContext(page == null ? "/none" : "/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void finish(TrackInfoTask<?, ?> task) throws Exception
    {
        task.get(10, TimeUnit.SECONDS);
        // get only waits for the background work; idling the main looper then runs what the task
        // queued there, so callbacks reach heard before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamInfoTask streamTask()
    {
        return new StreamInfoTask(new StreamInfoTask.ResultListener()
        {
            @Override
            public void onResult(StreamInfo info)
            {
                heard.add(info);
            }

            @Override
            public void onError(String url, int code)
            {
                heard.add(url);
                heard.add(code);
            }
        });
    }

    @Test
    public void streamInfoIsParsedFromTheStatusPage() throws Exception
    {
        // Fields in order: 3 current, status 1, 12 peak, 100 max, 2 unique, 128 bitrate; the title
        // is everything after the sixth comma, so its own commas stay and &amp; must come out as
        // &.
        String url = streamServing("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,12,100,2,128,Artist - Song, Live &amp; Loud</body></html>");
        StreamInfoTask task = streamTask();
        task.execute(url);
        finish(task);

        assertEquals(1, heard.size());
        StreamInfo info = (StreamInfo) heard.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live & Loud", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusPageIsAnErrorWithTheStreamUrl() throws Exception
    {
        String url = streamServing("<html><body><h1>Welcome to the radio</h1></body></html>");
        StreamInfoTask task = streamTask();
        task.execute(url);
        finish(task);

        // An error gives the URL and code through onError, then a null through onResult, which
        // makes three entries.
        assertEquals(Arrays.<Object>asList(url, -3, null), heard);
    }

    @Test
    public void aRefusedRequestIsAnErrorThatDoesNotMarkThePage() throws Exception
    {
        String url = streamServing(null);
        StreamInfoTask task = streamTask();
        task.execute(url);
        finish(task);

        // The 404 from the missing /7.html context comes through as the code itself.
        assertEquals(Arrays.<Object>asList(url, 404, null), heard);
    }

    private TrackInfo tagsOf(TrackInfoTask<?, ?> task) throws Exception
    {
        finish(task);
        // Exactly one callback per task; the cast also lets a null result through for the
        // unreadable case.
        assertEquals(1, heard.size());
        return (TrackInfo) heard.get(0);
    }

    private static void addTags(DataSource source)
    {
        // Shadow metadata is keyed by the data source, so the task must open the same descriptor,
        // offset and length, or the same URL with no headers, to find these values.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void tagsAreReadFromAnAsset() throws Exception
    {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.ogg");
        addTags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        AssetInfoTask task = new AssetInfoTask(heard::add);
        task.execute(file);

        TrackInfo info = tagsOf(task);
        assertEquals("Tone", info.title);
        assertEquals("Band", info.artist);
        // No album was registered, and the task reports the missing tag as an empty string.
        assertEquals("", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void tagsAreReadFromARemoteFile() throws Exception
    {
        String url = "http://127.0.0.1:1/remote.mp3";
        addTags(DataSource.toDataSource(url, Collections.<String, String>emptyMap()));
        RemoteInfoTask task = new RemoteInfoTask(heard::add);
        task.execute(url);

        TrackInfo info = tagsOf(task);
        assertEquals("Band", info.artist);
        assertEquals("1999", info.year);
    }

    @Test
    public void aFileThatCannotBeReadGivesNoTags() throws Exception
    {
        String url = "http://127.0.0.1:1/broken.mp3";
        // Opening this source makes the shadow throw, and the task must turn that into one
        // callback carrying null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, Collections.<String, String>emptyMap()),
                new IllegalArgumentException("not audio"));
        RemoteInfoTask task = new RemoteInfoTask(heard::add);
        task.execute(url);

        assertNull(tagsOf(task));
    }
}
