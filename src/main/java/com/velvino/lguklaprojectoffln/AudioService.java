package com.velvino.lguklaprojectoffln;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the playlist folder, remote files from
 * the download cache when it holds them, else by URL like live streams. Screens bind to it (the binder hands the service over) and send it the
 * play, pause, stop, next and previous intents; it tells them of every change by local broadcast
 * and shows a notification while a track is loaded. The playlist managers reach the running
 * service through the static hooks.
 */
public class AudioService
        extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION = "com.velvino.lguklaprojectoffln.audio.action.";
    private static final String EXTRA = "com.velvino.lguklaprojectoffln.extra.";
    private static final String BROADCAST = "com.velvino.lguklaprojectoffln.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The service that runs now, for the playlist managers' hooks; null while none runs. */
    private static volatile AudioService running;

    /** The track a play intent without TRACK_INDEX starts at. */
    public int startIndex;

    /** While set, the track asked for before its playlist was loaded starts once the playlist comes. */
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingIndex;
    private PendingIntent pendingLoadIntent;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private String nowPlayingText = "";

    /** A manager loaded a playlist: the service plays it if it has been waiting for it. */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        final AudioService service = running;
        if(service != null && playlist != null)
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(service.autoResume && playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
                    {
                        service.autoResume = false;
                        service.playlist = playlist;
                        service.play(service.pendingIndex);
                    }
                }
            });
    }

    /**
     * A manager expanded a playlist (this is how it was before). If the service waits for that
     * playlist, its load found no file: the manager saves the expanded playlist next, so the load
     * is asked for once more, and it comes through onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(final Playlist original)
    {
        final AudioService service = running;
        if(service != null && original != null)
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(service.autoResume && original.id != null && original.id.equals(service.pendingPlaylistId))
                    {
                        service.sendLoadIntent(service.pendingLoadIntent);
                        service.pendingLoadIntent = null;
                    }
                }
            });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        stopForeground(true);
        if(running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if(getPlayAction().equals(action))
            onPlayIntent(intent);
        else if(getPauseAction().equals(action))
            pause();
        else if(getStopAction().equals(action))
            stop();
        else if(getNextAction().equals(action))
        {
            if(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                startTrack();
            else
                stop();
        }else if(getPreviousAction().equals(action))
        {
            if(playlist != null && playlist.previous())
                startTrack();
        }
        return START_NOT_STICKY;
    }

    private void onPlayIntent(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

        // Sent without a screen (e.g. after a download) for a playlist the service does not hold:
        // its manager loads it first and hands it over through onPlaylistLoaded.
        if(playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            autoResume = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingLoadIntent = loadIntent;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if(title != null)
                setNowPlayingText(title);
            sendLoadIntent(loadIntent);
        }else
            play(index);
    }

    private void sendLoadIntent(PendingIntent loadIntent)
    {
        try
        {
            if(loadIntent != null)
                loadIntent.send();
        }
        catch(PendingIntent.CanceledException e)
        {
            autoResume = false;
        }
    }

    /** Plays the track at index; the paused track at that index resumes where it stopped. */
    private void play(int index)
    {
        if(playlist == null || !playlist.isValidIndex(index))
        {
            broadcastError(getString(R.string.error_playing_track));
            return;
        }

        if(state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            player.start();
            setState(PlaybackState.Playing);
        }else
        {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    /** Loads the playlist's current track into a new player and prepares it; onPrepared starts it. */
    private void startTrack()
    {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        setNowPlayingText((currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri);

        Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);

        // A remote file that the download cache holds plays from its downloaded copy.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        File cachedFile = (cache != null && currentItem.isDownloadable() && cache.isCached(currentItem.uri)) ? new File(cache.getFilePath(currentItem.uri)) : null;
        streaming = !currentItem.isAsset() && (cachedFile == null || !cachedFile.exists());

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if(currentItem.isAsset())
            {
                String path = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }else
                player.setDataSource(streaming ? currentItem.uri : cachedFile.getPath());
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        }
        catch(IOException | RuntimeException e)
        {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The playlist decides what comes next, by its shuffle and repeat modes.
        if(playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void pause()
    {
        if(state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** The service then ends once no screen is bound to it any more. */
    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if(player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The playlist carries the state too: a screen shares the object and saves the state with it.
        if(playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the track and its controls while one is loaded; the service then stays in the foreground. */
    private void updateNotification()
    {
        if(state == PlaybackState.Stopped)
        {
            stopForeground(true);
            return;
        }

        if(Build.VERSION.SDK_INT >= 26)
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(state != PlaybackState.Paused);

        if(state == PlaybackState.Paused)
        {
            Intent resume = new Intent(getPlayAction(), null, this, AudioService.class);
            resume.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.playback_play), PendingIntent.getService(this, RequestCodes.next(), resume, 0));
        }else
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.playback_pause), serviceIntent(getPauseAction()));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.playback_stop), serviceIntent(getStopAction()));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next), serviceIntent(getNextAction()));

        // A tap opens the screen that owns the playlist.
        if(playlist != null && playlist.ownerClassName != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.ownerClassName), 0));

        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent serviceIntent(String action)
    {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    /** The track loaded in the player; null when none is. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack()
    {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** The loaded track comes over the network rather than from the app's assets or the download cache. */
    public boolean isStreaming()
    {
        return currentItem != null && streaming;
    }

    /** In milliseconds; -1 without a prepared track. */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 without a prepared track or for a live stream. */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        if(hasTrack())
            player.seekTo(millis);
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if(playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }
}
