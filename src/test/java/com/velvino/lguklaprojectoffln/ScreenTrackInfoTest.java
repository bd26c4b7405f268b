package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * The track context menu's "Track info" shows a file track's tags with its description, and a live
 * stream's status page.
 */
public class ScreenTrackInfoTest extends ScreenTest
{
    public ScreenTrackInfoTest(String section)
    {
        super(section);
    }

    private String shown(Dialog dialog, int viewId)
    {
        return ((TextView)dialog.findViewById(viewId)).getText().toString();
    }

    private Dialog infoOf(String uri, String type) throws Exception
    {
        screen.load(new Playlist.PlaylistBuilder("Audio" + screen.id, "Web").addTracks(new String[]{uri}, new String[]{"On air"},
                new String[]{"From the web"}, new String[]{type}).build());
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    private HttpServer server;
    private int fetched;

    /** Serves the stream's page on 127.0.0.1, counting the requests. */
    private String streamServing(String body) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetched++;
            byte[] page = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer()
    {
        if(server != null)
            server.stop(0);
    }

    @Test
    public void showsTheStatusOfALiveStream() throws Exception
    {
        Dialog dialog = infoOf(streamServing("<html><body>5,1,10,100,4,128,Band - Song</body></html>"), "stream");
        String lines = System.getProperty("line.separator");
        assertEquals("On air" + lines + lines + "Band - Song", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).startsWith(screen.app.getString(R.string.metadata_status_online)));
        assertTrue(shown(dialog, R.id.shoutcast_text).endsWith(screen.app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception
    {
        Dialog dialog = infoOf(streamServing("<html><body>Welcome</body></html>"), "stream");
        assertEquals("On air", shown(dialog, R.id.title_text));
        dialog.dismiss();
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("On air", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(1, fetched);
    }

    @Test
    public void showsTheTagsOfARemoteTrack() throws Exception
    {
        String uri = "http://127.0.0.1:1/remote.ogg";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, Collections.<String, String>emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Dialog dialog = infoOf(uri, "remote");
        assertEquals("On air", shown(dialog, R.id.title_text));
        assertEquals("From the web", shown(dialog, R.id.description_text));
        if(!screen.id.equals("540152"))
            assertEquals("Band", shown(dialog, R.id.artist_text));
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception
    {
        // The phone's part: the tags its metadata reader finds in the file.
        AssetFileDescriptor file = screen.app.getAssets().openFd("audio/tone_b.ogg");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        file.close();

        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone B", shown(dialog, R.id.title_text));
        assertEquals("A three-second tone", shown(dialog, R.id.description_text));
        // Audio540152 shows a file track's title and description only: its tag listener fills no tag field.
        if(!screen.id.equals("540152"))
        {
            assertEquals("Band", shown(dialog, R.id.artist_text));
            assertEquals("Tones", shown(dialog, R.id.album_text));
            assertEquals("1999", shown(dialog, R.id.year_text));
        }
    }
}
