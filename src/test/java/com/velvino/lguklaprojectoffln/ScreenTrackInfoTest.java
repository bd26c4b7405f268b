/*
 * Tests the track info dialog from the context menu for an asset, a remote file and a live stream.
 * Metadata shadows tag sources with the artist Band and the year 1999. A loopback HttpServer
 * serves the stream's status page at /7.html; the page body and HTTP status can be set per test,
 * and every request is counted. openWithRemoteTracks gives the service a two-track playlist under
 * the section's id and reopens the screen, so the later tests work on those tracks. The last two
 * tests show that a page that is no status page is asked for once, while a failed request is asked
 * for again.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job: the track context menu's track info, for an asset, a remote file and a live stream. */
public class ScreenTrackInfoTest extends ScreenTest
{
    private HttpServer server;
    /**
     * One comma-separated line; the live-stream test expects its last field, "Artist - Song", at
     * the end of the shown title.
     */
    private String statusPage = "<html><body>3,1,12,100,2,128,Artist - Song</body></html>";
    /**
     * HTTP status the handler sends; the retry test sets it to 503.
     */
    private int status = 200;
    /**
     * Requests served, which shows whether the screen asked again.
     */
    private int pagesServed;

    public ScreenTrackInfoTest(String section)
    {
        super(section);
    }

    @After
    public void stopServer()
    {
        if(server != null)
            server.stop(0);
    }

    private static void tag(DataSource source)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private String shown(int viewId)
    {
        return ((TextView)ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    /**
     * Opens the section while the service plays it as it stands after a refresh, with a remote file
     * and a live stream whose status page a server on 127.0.0.1 serves: the screen takes it over.
     */
    private void openWithRemoteTracks() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request counts, whatever the status code.
        server.createContext("/7.html", exchange -> {
            pagesServed++;
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The remote URL's source uses an empty header map; the screen's retriever has to build
        // the same source for the tags to apply.
        tag(DataSource.toDataSource(host + "/remote.mp3", Collections.<String, String>emptyMap()));
        open();
        // The id is read from the first open so that the new playlist counts as this section's.
        String id = audio.getPlaylist().id;
        controller.pause().stop().destroy();
        // Track 0 is the remote file and track 1 is the stream on the same server.
        audio.setPlaylist(new Playlist.PlaylistBuilder(id, "Section").addTracks(new String[]{host + "/remote.mp3", host + "/;stream.mp3"},
                new String[]{"Remote", "Radio"}, new String[]{"", ""}, new String[]{"remote", "stream"}).build());
        open();
    }

    /** Audio540152's file track listener shows the title and description only: it fills no tag field. */
    private boolean hasTagFields()
    {
        return !section.equals("540152");
    }

    @Test
    public void anAssetsTagsShow() throws Exception
    {
        AssetFileDescriptor file = app.getAssets().openFd("audio/tone_a.ogg");
        tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        file.close();
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", shown(R.id.title_text));
        if(hasTagFields())
        {
            assertEquals("Band", shown(R.id.artist_text));
            assertEquals("1999", shown(R.id.year_text));
        }
    }

    /** The screen is recreated (e.g. rotated) while an asset's info loads and a refresh still expands the playlist. */
    @Test
    public void anAssetsInfoShowsAfterARestartWhileThePlaylistExpands()
    {
        open();
        // The first refresh creates the manager's preferences file, whose name is found by its
        // suffix, with ".xml" (4 characters) removed.
        menu(R.id.refresh); // the manager's status file is there from now on
        String status = null;
        for(String file : new File(app.getDataDir(), "shared_prefs").list())
            if(file.endsWith("Audio" + section + ".PlaylistManager.xml"))
                status = file.substring(0, file.length() - 4);
        List<Runnable> tasks = new ArrayList<Runnable>();
        // From here on AsyncTasks are only queued, so the info dialog stays in its loading state.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add); // the info stays loading
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Drops the tasks the first screen queued; only tasks queued from here on are run below.
        tasks.clear();
        // The id of the loading dialog that the recreated screen shows again.
        int progress = shadowOf(screen).getLastShownDialogId();
        SharedPreferences.OnSharedPreferenceChangeListener rotate = (preferences, key) -> {
            // When a status key turns to EXPANDING during the second refresh, the screen is
            // recreated in the middle of the expansion.
            if("EXPANDING".equals(preferences.getString(key, null)))
            {
                screen = controller.recreate().get();
                screen.showDialog(progress); // as the platform restores it: Robolectric keeps its dialogs apart
            }
        };
        app.getSharedPreferences(status, 0).registerOnSharedPreferenceChangeListener(rotate);
        menu(R.id.refresh);
        // Iterates over a copy, since running a task may queue more.
        for(Runnable task : new ArrayList<Runnable>(tasks))
            task.run();
        settle();
        assertEquals("Tone A", shown(R.id.title_text));
    }

    @Test
    public void aRemoteFilesTagsShow() throws Exception
    {
        openWithRemoteTracks();
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Remote", shown(R.id.title_text));
        if(hasTagFields())
            assertEquals("Band", shown(R.id.artist_text));
    }

    @Test
    public void aLiveStreamsStatusShows() throws Exception
    {
        openWithRemoteTracks();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertTrue(shown(R.id.title_text).startsWith("Radio") && shown(R.id.title_text).endsWith("Artist - Song"));
        // The status line must begin with the metadata_status_online text.
        assertTrue(shown(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception
    {
        // A page without a status line: the title stays unchanged and a second opening must not
        // request it again.
        statusPage = "<html><body>Welcome</body></html>";
        openWithRemoteTracks();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(1, pagesServed);
    }

    /** A failed request (here HTTP 503) may pass: only a page that is no status page is remembered. */
    @Test
    public void aStreamWhoseStatusRequestFailedIsAskedAgain() throws Exception
    {
        status = 503;
        openWithRemoteTracks();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Radio", shown(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        contextMenu(1, R.string.audio_context_menu_track_info);
        // Both openings requested the page, because the failure was not remembered.
        assertEquals(2, pagesServed);
    }
}
