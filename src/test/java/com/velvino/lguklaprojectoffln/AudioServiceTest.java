package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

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
}
