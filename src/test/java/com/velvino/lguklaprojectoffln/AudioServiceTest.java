package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException
    {
        // The phone's part: its media player knows both asset tracks (2 s and 3 s), keyed by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for(String track : new String[]{"audio/tone_a.ogg", "audio/tone_b.ogg"})
        {
            AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(track.endsWith("a.ogg") ? 2000 : 3000, 0));
            afd.close();
        }

        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(new Playlist.PlaylistBuilder("test/playlist", "Test")
                .addTracks(new String[]{"audio/tone_a.ogg", "audio/tone_b.ogg"}, new String[]{"A", "B"}, null, new String[]{"asset", "asset"})
                .build());
    }

    @After
    public void tearDown()
    {
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheMap.directory = "";
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        if(trackIndex >= 0)
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesAndStops()
    {
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("A", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaylist().playerState);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(500, service.getPosition());

        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void nextPastTheEndFollowsTheRepeatMode()
    {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals("A", service.getCurrentItem().title);

        // A track that ends under ONE_TRACK plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("A", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -1);
        assertEquals("B", service.getCurrentItem().title);
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playsAPlaylistItHasToLoadOnceItsManagerHandsItOver()
    {
        Playlist loaded = service.getPlaylist();
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class);
        play.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", 1);
        play.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", "test/playlist");
        play.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, new Intent("load", null, RuntimeEnvironment.getApplication(), AudioService.class), 0));
        controller.withIntent(play).startCommand(0, 0);
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("B", service.getCurrentItem().title);
    }

    @Test
    public void playsARemoteFileFromTheDownloadCacheAndStreamsTheOthers() throws IOException
    {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File downloaded = new File(dir, "r1.ogg");
        new FileOutputStream(downloaded).close();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        AudioCacheMap.directory = dir.getPath();
        cache.setFileName("http://localhost/r1.ogg", "r1.ogg");
        cache.setComplete("http://localhost/r1.ogg", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/r2.ogg"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        service.setPlaylist(new Playlist.PlaylistBuilder("test/remote", "Remote")
                .addTracks(new String[]{"http://localhost/r1.ogg", "http://localhost/r2.ogg"}, null, null, new String[]{"remote", "remote"})
                .build());

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertFalse(service.isStreaming());
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aStreamThatFailsStopsAndReportsTheError()
    {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/live"), info);
        service.setPlaylist(new Playlist.PlaylistBuilder("test/live", "Live")
                .addTracks(new String[]{"http://localhost/live"}, null, null, new String[]{"stream"}).build());
        final List<String> errors = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE"));
            }
        }, filter);

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(service.getString(R.string.error_playing_track), errors.get(0));
    }
}
