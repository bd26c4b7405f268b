package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/** The track context menu's track info shows an asset's tags, a remote file's tags and a live stream's status. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTrackInfoTest
{
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenDriver.screens();
    }

    private final String section;
    private ScreenDriver driver;
    private HttpServer server;

    public ScreenTrackInfoTest(String section)
    {
        this.section = section;
    }

    @Before
    public void openTheApp() throws Exception
    {
        driver = new ScreenDriver();
    }

    @After
    public void leaveIt()
    {
        driver.finish();
    }

    @After
    public void stopServer()
    {
        if(server != null)
            server.stop(0);
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception
    {
        AssetFileDescriptor afd = driver.app.getAssets().openFd("audio/tone_a.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        afd.close();
        driver.open(section);

        driver.choose(0, R.string.audio_context_menu_track_info);
        Dialog info = driver.trackInfo();
        assertEquals("Tone A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Band", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("A two-second tone", ScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void showsALiveStreamsStatusAndARemoteFilesTags() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,12,100,2,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "/song.mp3", Collections.<String, String>emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");

        // The service already plays this section's playlist, holding a live stream and a remote file: the screen shows that one.
        driver.open(section);
        String id = driver.audio.get().getPlaylist().id;
        driver.close();
        driver.audio.get().setPlaylist(new Playlist.PlaylistBuilder(id, "Radio")
                .addTracks(new String[]{base + "/;stream.mp3", base + "/song.mp3"}, new String[]{"Radio", "Song"}, null, new String[]{"stream", "remote"})
                .build());
        driver.open(section);

        driver.choose(0, R.string.audio_context_menu_track_info);
        Dialog info = driver.trackInfo();
        String newLine = System.getProperty("line.separator");
        assertEquals("Radio" + newLine + newLine + "Artist - Song", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Status: online" + newLine + "Listeners: 3 (2 unique)" + newLine + "Peak listeners: 12" + newLine
                + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", ScreenDriver.text(info, R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it creates it: the next lookup gets a fresh screen.
        driver.close();
        driver.open(section);
        driver.choose(1, R.string.audio_context_menu_track_info);
        info = driver.trackInfo();
        assertEquals("Song", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Album", ScreenDriver.text(info, R.id.album_text));
    }
}
