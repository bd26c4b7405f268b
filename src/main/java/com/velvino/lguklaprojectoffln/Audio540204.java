package com.velvino.lguklaprojectoffln;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The activity is its own click listener for the player buttons, and also the adapter's item-click
 * and context-menu listener, so taps on rows arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio540204
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * One ParentChecker is kept for all instances; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * The trackInfo* strings hold the content of the track info dialog: showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and onSaveInstanceState with onCreate carries
     * them across recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view on save and
     * reapplied after the description is set; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * -1 means not resolved yet; onCreate fills it from AppDefaults.getAppNameId, and the share
     * actions pass it to AppDefaults.getAppName for the fallback text.
     */
    int themeColor = -1;

    /**
     * Pending sound request while permission dialogs or the system settings screen are open: 1
     * ringtone, 2 notification, 3 alarm, matching the context menu group ids; -1 means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index the pending sound request applies to, -1 when nothing is pending; every
     * method that touches these two fields sets or clears both together.
     */
    private int permissionTrackIndex = -1;

    private int displayRotation = -1;
    private boolean retained;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
     * consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    private boolean refreshPending;
    /**
     * True when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner then. It is saved as "StartProgressWhenActionReady" so
     * the request survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist is expandable and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefresh;

    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel;
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3. It is parceled as "GettingTrackInfo" so a
     * recreated screen knows a fetch was under way, and cleared when the result is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewErrorHtml to decide whether a live stream's info is
     * fetched again; saved under "LastBad7Html". Being volatile, a write from any thread is seen
     * by the next read.
     */
    volatile String lastErrorHtml;

    /**
     * Tint of the play, pause and skip buttons and text colour of the labels; both colour fields
     * keep this starting value until applyThemeColors replaces them.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint of the shuffle and repeat indicators when their mode is off, and of both indicators
     * right after applyThemeColors.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Root of the track info layout inflated by onCreateDialog(2); onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Holds the return value of bindService for AudioCacheService, so a failed bind is retried on
     * the next onStart and onStop unbinds only after a bind that started.
     */
    private boolean cacheBound;
    private CacheRequest pendingCacheState;
    /**
     * Whether the track resources describe a playlist that the manager expands; it decides between
     * building the playlist directly and the load/expand path, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheTask;
    /**
     * Last text passed to setTrackTitle, kept even if the title view is missing. It is compared
     * with the no_track string to decide whether a stopped player clears the title, and it is
     * saved as "StatusText".
     */
    private String statusText;

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind again while the
     * connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean bindPending = false;
    /**
     * Gates for the long-press menu entries and their handlers; each starts as true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share entry of the options menu is shown as a toolbar action; otherwise it is
     * removed.
     */
    private boolean shareAsAction = true;

    /**
     * Views looked up lazily by the setters below and dropped in onStop, so they are found again
     * when the screen starts anew.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * References taken from the ServiceBinder on connect. They stay null until then, and
     * audioService is cleared only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Receivers registered with the local broadcast manager in onStart and unregistered in onStop;
     * null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Phase of the paused-time blink, flipped by each blinkTimer tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; info-fetch callbacks use it to get back there.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    /**
     * Refresh entry from the options menu. It is null until onCreateOptionsMenu runs or when the
     * menu drops it, and the spinner methods fall back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * On connect, reconciles the activity's playlist with the one the service holds, consumes any
     * pending autoplay request and refreshes the controls and mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            // The service instance comes from the binder's serviceRef; each step below checks
            // audioService for null before using it.
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            // Controls are refreshed before the playlists are reconciled, so they first reflect
            // whatever the service was already doing.
            updatePlayerControls();

            // While paused, blink the elapsed time
            if (audioService != null)
            {
                // If the service is paused on this playlist, the elapsed time starts blinking
                // right away instead of waiting for the next Paused broadcast.
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    // This local shadows the field: it is the service's playlist, while
                    // Audio540204.this.playlist is the activity's.
                    Playlist playlist = audioService.getPlaylist();

                    // An empty service takes the activity's playlist without starting playback:
                    // start index 0 and auto-resume off.
                    if ((playlist == null) || (playlist.size() == 0))
                    {
                        Audio540204.this.audioService.setPlaylist(Audio540204.this.playlist);
                        Audio540204.this.audioService.startIndex = 0;
                        Audio540204.this.audioService.setAutoResume(false);
                    }
                    else if (Audio540204.this.playlist.isSameAs(playlist))
                    {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance so its current index and player state match what is playing,
                        // and the adapter is switched to that same instance.
                        Audio540204.this.playlist = playlist;
                        Audio540204.this.audioService.startIndex = 0;
                        Audio540204.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // Autoplay starts the track only when the service is stopped, or paused on a
                // different playlist; a service playing or paused on this playlist is left alone.
                // Either way the request is consumed: AutoPlayTrack=3 while another playlist is
                // playing is dropped and reset to -1.
                if (autoPlayTrack >= 0)
                {
                    if (audioService != null && (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }

                else if (refreshPending)
                {
                    // A pending refresh restarts from the first track.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which read the saved preferences
            // first.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            // cacheBound is normally already true from onStart's bindService and is set again here
            // once the service arrives.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio540204_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the pending cache state is dropped; cacheService and cacheBound stay as they
            // are, so onStop still unbinds.
            pendingCacheState = null;
        }

    };

    /**
     * Each tick toggles the elapsed-time label. With blinkOn false the first tick hides it, the
     * next shows it, and so on; stopBlink stops the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed time. It
     * stops rescheduling itself as soon as the service is not playing, and updatePlayerControls
     * posts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Posting through the seek bar ties the callback to that view. seekBar is null
                    // after onStop, and the check above then ends the loop at the next run.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A broadcast receiver which let's the AudioService manager let us know when the AudioService's
     * state has changed, and gives us the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Returns early unless this screen's playlist is the service's, so these controls follow
         * the service only while it plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If this player isn't the one playing right now, then don't act on any of the
            // action intents.
            if (!isPlayingThisPlaylist())
                return;

            // Handle actions sent from the audio service back to the audio activity
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum constant name; PlaybackState.valueOf throws if it
                // is null or names no constant.
                String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the new track's text and the pause button, stops any blink
                    // and resets progress to 0:00 before the track starts.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Passing true still shows pause only when this playlist is the service's
                        // (see updatePlayPauseButtons).
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar field may have been cleared by onStop or never looked up,
                        // so it is found again here.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is cleared only when it shows something other than the
                        // no_track string; the no_track string itself stays on screen.
                        String text = statusText;
                        if ((text != null) && !text.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    case Playing:
                    {
                        // updatePlayerControls reloads the duration, title and position and
                        // restarts the once-a-second progressUpdater.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Paused starts the blink that Preparing, Stopped and Playing stop.
                        if (blinkTimer != null)
                            blinkTimer.start(); // start blinker

                        break;
                    }
                }

                // Every state change redraws the list so the row indicators follow the player;
                // recyclerView is set in onCreate and used here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are ignored while no seek bar has been looked up.
                if (seekBar != null)
                {
                    int time = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            }

            else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. Non-empty text is blanked while the service
                // is stopped and the title already shows something else; for example, statusText
                // "Listening to A" plus new text "B" while Stopped gives an empty title.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio540204_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The loaded playlist is handed to the service only when the service holds no
                // playlist or the same one; with no service, or one holding another playlist, the
                // service is left alone. For example, with the service on playlist X and playlist
                // Y loaded, playSelectedTrack is false.
                boolean playSelectedTrack = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist)))
                    playSelectedTrack = false;

                // The modes are read before the playlist field is replaced, so any fallback inside
                // getRepeatMode or getShuffleMode would use the old playlist; the loaded playlist
                // then gets these modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist travels through a static on the manager, not through the
                // broadcast intent; null leaves the current playlist in place.
                Playlist loadedPlaylist = Audio540204_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and player state are carried over before the
                    // view is rebuilt, so the highlighted row matches what is playing.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist(); // Save the currently selected playlist

                    if (playSelectedTrack)
                    {
                        // audioService is non-null here because playSelectedTrack is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // As in onServiceConnected, a service paused on this playlist makes the
                    // elapsed time blink; this covers a playlist that arrives after the service
                    // connected.
                    updatePlayerControls();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so this falls back to expanding it from the resource arrays,
                // which also shows the refresh spinner.
                expandPlaylist();
            }

            else if ("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {

                // Same reconciliation as PLAYLIST_LOADED, but without saving (the expand request
                // already asked the manager to save afterwards) and without refreshing the player
                // controls.
                boolean playSelectedTrack = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist)))
                    playSelectedTrack = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio540204_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playSelectedTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshSpinner();
            }

            else if ("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is a PlaylistStatus constant name. Only ERROR_EXPANDING has an
                // effect: it hides the spinner so a failed refresh does not leave it spinning.
                String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    private static String getAudioEventKey()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that reconciles the cache records of the playlist's items with the files on
     * disk and with the player state, and returns, as a Boolean, whether any record changed.
     * activity must be assigned before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio540204 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if ((playlist != null) && (activity.cacheService != null))
            {
                // With the cache unusable, haveFile is always false below, so complete items are
                // marked incomplete and downloaded ones drop back to NONE.
                boolean cacheEnabled = NetworkState.canUseCache();
                // Queued downloads are resumed only while downloading is allowed.
                boolean queueEnabled = NetworkState.canDownload();

                if (activity.audioService != null)
                {
                    // When the service holds another playlist, currentItem becomes
                    // AudioItem.empty() and playingThisPlaylist is false, so the per-item
                    // player-state updates below are skipped.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel(true) ends it
                    // early.
                    for (int index = 0; (index < count) && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean sameItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked complete whose file is gone, or whose cache is
                                // disabled, is marked incomplete.
                                if (cacheItem.complete)
                                {
                                    boolean haveFile = cacheEnabled && activity.cacheFileExists(uri);
                                    if (!haveFile)
                                    {
                                        activity.cacheService.setItemComplete(uri, false);
                                        updated = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download not yet marked complete becomes complete
                                    // when its file is present and drops back to NONE when it is
                                    // not; updated is set in both cases.
                                    boolean haveFile = cacheEnabled && activity.cacheFileExists(uri);
                                    if (haveFile)
                                        activity.cacheService.setItemComplete(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                // The state is taken from the CacheItem fetched above, before the
                                // setters in this iteration ran.
                                CacheItem.CacheState adjustedState = cacheItem.state;
                                // Queued downloads of remote, non-live items are restarted; local
                                // files and live streams are not downloaded here.
                                if (queueEnabled && (adjustedState == CacheItem.CacheState.QUEUED))
                                {
                                    // Attempt to resume queued downloads.
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }

                                else if ((adjustedState == CacheItem.CacheState.PLAYING) ||
                                        (adjustedState == CacheItem.CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED, for example after
                                    // the service has moved on to the next track.
                                    if (!playingThisPlaylist || !sameItem)
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused. A stopped service leaves the record
                            // unchanged, and the continue skips setting updated.
                            if (playingThisPlaylist && sameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    boolean streaming = activity.audioService.isStreaming();
                                    activity.cacheService.setItemState(uri, streaming ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }

                                else if (activity.audioService.isPaused())
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);

                                else
                                    continue;

                                updated = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete)
                                {
                                    boolean haveFile = cacheEnabled && activity.cacheFileExists(uri);
                                    // A complete record whose file exists needs no change.
                                    if (haveFile)
                                        continue;
                                    activity.cacheService.setItemComplete(uri, false);
                                }

                                else
                                {
                                    // Only DOWNLOADED records are checked here; others are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    boolean haveFile = cacheEnabled && activity.cacheFileExists(uri);
                                    if (haveFile)
                                        activity.cacheService.setItemComplete(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return updated;
        }


        @Override
        protected final void onPostExecute(Object data)
        {
            // doInBackground always returns a Boolean, so the cast and the unboxing below hold.
            Boolean updated = (Boolean)data;
            // A cancelled task, or a pass that changed nothing, does not redraw the list.
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private boolean cacheFileExists(String filePath)
    {
        // The cache service maps the uri to a local path. A null or empty uri, or no bound cache
        // service, gives false without touching the disk.
        return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    private boolean isNewErrorHtml(String errorHtml)
    {
        // True for a non-null value that differs from lastErrorHtml; null gives false.
        // onPrepareDialog uses it to decide whether a live stream's info must be fetched.
        return (errorHtml != null) && !errorHtml.equals(lastErrorHtml);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is known, this screen has a playlist, and the service's
        // playlist is the same one by isSameAs.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * OFF shows the plain repeat icon in the accent colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour. Nothing happens when the layout
     * has no indicator.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatAction = findViewById(R.id.indicator_repeat);
        if (repeatAction != null)
        {
            int stateColor;

            switch(repeatMode)
            {
                case OFF:
                {
                    repeatAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    stateColor = accentColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    stateColor = primaryColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatAction.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    stateColor = primaryColor;
                    break;
                }

                // Any other mode gets the plain icon in the accent colour and returns before the
                // shared tint step below.
                default:
                {
                    repeatAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatAction.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatAction.setColorFilter(stateColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the playlist, the indicator and the
     * "REPEAT_MODE" preference, which getRepeatMode reads first. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value on its next
                // call.
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies a shuffle mode to the activity's playlist, reshuffling it when shuffle is turned on,
     * then to the service's playlist, then to the indicator and the "PLAYLIST_MODE" preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles every time, including when shuffle was already on and
            // the menu selects it again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the service's playlist a second time if it is the one just shuffled
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * A true argument is downgraded to false unless this playlist is the service's, so playback of
     * another playlist does not show the pause button here; afterwards exactly one of play and
     * pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying)
        {
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

        }
    }

    /**
     * Examples: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)"; a title
     * alone gives "Song"; no title gives the uri. A titled item with a web URL gets a space and
     * the uri appended. The result goes through the listening_to string, or is "" when nothing
     * was found.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Album without artist: title "Song", album "LP" and year "2001" give "Song (LP,
                // 2001)"; a year alone gives "Song (2001)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlaying += title + " (";

                    if (haveArtist)
                    {
                        nowPlaying += artist;

                        if (haveAlbum)
                            nowPlaying += ", " + album;

                        if (haveYear)
                            nowPlaying += ", " + year;
                    }

                    else if (haveAlbum)
                    {
                        nowPlaying += album;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    }

                    else if (haveYear)
                        nowPlaying += year;

                    nowPlaying += ')';
                }

                else
                    nowPlaying = title;

                // Remote items get their uri appended, so shared text carries the link; local
                // items do not.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += ' ';
                    nowPlaying += item.uri;
                }
            }

            else
            {
                // Without a title the uri becomes the text, and a remote uri is not appended a
                // second time.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    nowPlaying = item.uri;
            }
        }

        // A null item, or one with neither title nor uri, yields "", so callers can substitute
        // their own text.
        String listeningTo = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return listeningTo;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the method either
     * explains and asks or asks directly, and onRequestPermissionsResult continues under the same
     * code; with it, the sound is set at once and the pending request is cleared.
     */
    private void handleWritePermission(int permissionRequestCode, int position)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = position;

        int permissionState = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            // No permission to write? Consider asking the user for permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show dialog explaining why we need the permission...
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @SuppressLint("WrongConstant")
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is read from the field, so the result
                                        // arrives under 1, 2 or 3 and onRequestPermissionsResult
                                        // maps it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio540204.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio540204.this.permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Declining, or any other button, drops the pending
                                        // request, so a later settings result does nothing.
                                        Audio540204.this.permissionRequestCode = -1;
                                        Audio540204.this.permissionTrackIndex = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        Audio540204.this.permissionRequestCode = -1;
                                        Audio540204.this.permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog drops the request as well.
                                Audio540204.this.permissionRequestCode = -1;
                                Audio540204.this.permissionTrackIndex = -1;
                            }
                        }
                );
            }

            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }

        else // We already have permission to write to the filesystem
        {
            // Codes other than 1, 2 and 3 do nothing here but are still cleared below.
            switch (permissionRequestCode)
            {
                case 1:
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }


            // clear out the pending request
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing without a button goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones, a phone-capable device; each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            else
                item = null;
            if (item != null)
            {
                // Live streams have no file that could be set as a sound.
                if (item.type.isLiveStream())
                {
                    String errorMessage = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // Don't allow ringtones on devices that are not cellular devices.
                if (!isPhoneCapable())
                {
                    // Only ringtones are refused on devices without a phone; notification and
                    // alarm sounds go ahead.
                    if (soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }

            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules ringtones
        // out.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * request starts, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.action.SAVE", null,
                this, Audio540204_PlaylistManager.class);
        saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540204_playlist.json");
        Audio540204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name; for example, TYPE_ALARM gives the
     * alarm_sound string. Any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }

        if (resId != 0)
            return getString(resId);

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; the Toast is created once with empty text and then
        // reused with new text.
        if (message != null)
        {
            if (message.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Scrolls to the "listIndex" that saveListPosition stored in the activity's own preferences,
     * defaulting to the top (0).
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index, in the activity's own preferences, separate from the mode
     * preferences of getPrefs.
     */
    private void saveListPosition()
    {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio540204_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAudioEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu: each entry's group id selects the action in
     * onContextItemSelected and its item id carries the track index. An invalid index adds
     * nothing; a null item gets the generic title and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (!playlist.isValidIndex(index))
                return;

            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Groups 1 to 3 set the track as the ringtone, notification sound and alarm sound;
            // group 4 shares it.
            if (ringtoneAllowed)
            {
                // On non-cellular devices, don't show the option for ringtone
                if (isPhoneCapable())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Routes control-button taps by view id; a null view is ignored.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    // Play hands the activity's playlist to the service and starts its current
                    // index (0 without a playlist) through a service intent; nothing happens
                    // before the service is bound.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAudioEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    // With the service on this playlist, previous goes to the service; otherwise
                    // only the local selection moves and the list is redrawn, without starting
                    // playback.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;
                }

                case R.id.next:
                {
                    // Next follows the same split, with the local advance tagged MANUAL.
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch(repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
            }
        }
    }

    private void setCurrentTime(String timeString)
    {
        // The label is looked up on first use and kept; with no such label in the layout the call
        // does nothing.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, and chooses
     * where the playlist comes from: built directly from resources, loaded or expanded by the
     * manager, or left to a manager request that is already running.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Set when track info was showing or being fetched before the restart
        boolean trackInfoPending = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540204_activity_title);

        // The controls are inflated from a ViewStub, and setInflatedId(NO_ID) lets the inflated
        // root keep the id from its own layout; if inflation yields nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // Hook up the play and pause buttons
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Handle shuffle and repeat
        ImageButton shuffleAction = findViewById(R.id.indicator_shuffle);
        if (shuffleAction != null)
        {
            shuffleAction.setOnClickListener(this);
        }

        ImageButton repeatAction = findViewById(R.id.indicator_repeat);
        if (repeatAction != null)
            repeatAction.setOnClickListener(this);

        // Initialize the recycler view
        recyclerView = findViewById(R.id.recycler);
        // recyclerView must exist in the audio_main layout; this line and later handlers use it
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppDefaults.getAppNameId(this);

        // Restores what onSaveInstanceState wrote; trackInfoPending becomes true when the info
        // dialog was open or a fetch was running.
        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastErrorHtml = savedState.getString("LastBad7Html");

            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            // Get the track info state
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // A saved status text is shown at once, before any service broadcast arrives.
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Get data from the intent if there was any
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not autoplay the same
        // track a second time.
        if (intent != null && savedState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle this screen starts the work itself; otherwise the running
        // request answers later with a broadcast.
        if (!Audio540204_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540204_track_types,
                    R.array.Audio540204_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // The age limit passed to the manager is 86400000 ms (24 hours); it becomes 0 when
                // the info dialog was open or a fetch was pending.
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || trackInfoPending)
                    maxAgeMillisecs = 0L;
                loadPlaylist(maxAgeMillisecs);
            }

            else
            {
                // Only populate the playlist here if we're not expanding it
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Same id as the playlist built in expandPlaylist.
                expander.id = "Audio540204/playlist_24";
                // fromResources reads the files, titles, descriptions and types arrays; the
                // builder it returns receives the source, modes and owner class before build.
                Playlist.PlaylistBuilder resources = expander.fromResources(this,
                        R.array.Audio540204_track_files,
                        R.array.Audio540204_track_titles,
                        R.array.Audio540204_track_descriptions,
                        R.array.Audio540204_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Without a saved state, work out whether the playlist is expandable.
            if (savedState == null)
            {
                // Without saved state the expandable flag is computed again; after recreation the
                // saved value is kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540204_track_types,
                        R.array.Audio540204_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expansion shows the spinner, which progressPending remembers until the
            // menu exists.
            if (Audio540204_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Let the volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the title colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 come from handleWritePermission. A grant sets the sound for
        // permissionTrackIndex, while a denial or an empty result does nothing, and other codes go
        // to the base class; the pending request is cleared in every case.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear out the pending request
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @SuppressLint("WrongConstant")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu, and -1 goes to super.
        int position = item.getItemId();
        // An item id of -1 is not a track row and goes straight to the base class.
        if (position != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                // Set the selected track as ringtone
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        // Two steps: WRITE_SETTINGS first, through the system screen and resumed
                        // in onActivityResult with code 50, and then the storage permission in
                        // handleWritePermission.
                        if (canWriteSettings())
                            handleWritePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                }

                // Set the selected track as the notification sound
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            handleWritePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                }

                // Set the selected track as the alarm
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            handleWritePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                }

                // Share the selected track
                case 4:
                {
                    if (shareAllowed)
                    {
                        // The share text is that of the long-pressed track, not of whatever is
                        // playing; an empty text falls back to listening_to with the app name.
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppDefaults.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }

                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }

                // Get info about the selected track
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // The item is remembered and dialog 3 shown; onPrepareDialog(3) then
                            // starts the fetch for pendingItem.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: // Download & play
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only remote, non-live items can be downloaded; for other items this
                        // entry does nothing.
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next,
                            // so an older PendingIntent with an equal intent is not reused in its
                            // place.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // The play intent carries the track index, playlist id, manager
                            // prefix, title and a PendingIntent that reloads the saved playlist;
                            // it is then wrapped in a PendingIntent that goes with the download
                            // request.
                            Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio540204_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                            Intent loadIntent = Audio540204_PlaylistManager.createLoadIntent(this,
                                    "Audio540204_playlist.json");
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts
                                // the service.
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(selectedItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAudioEventKey();
                                getActivityTitleForAnalytics();
                            }

                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case 12: // Download without playing
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                        {
                            // Download without autoplay, either through the bound service or by
                            // starting it with AUTOPLAY false.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            else
                                cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 13: // Cancel
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                }

                case 14: // Play
                case 15:
                {
                    // Groups 14 and 15 both start the long-pressed track.
                    playTrack(position);

                    getAudioEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: // Pause
                {
                    Intent intent = null;

                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause acts only when the row is the current track of the playlist the
                        // service holds; startIndex 0 and auto-resume off are set before the pause
                        // intent is sent.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }

                    if (intent != null)
                    {
                        startService(intent);
                    }
                    break;
                }

                case 17: // Stop
                {
                    Intent intent = null;

                    if ((audioService != null) && (playlist != null))
                    {
                        // Stop follows the same rule as pause: only the current track of the
                        // service's playlist is stopped.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }

                    if (intent != null)
                    {
                        startService(intent);
                    }
                    break;
                }

                case 18: // Reset
                {
                    boolean updateList = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        // For the playing track the service seeks to 0 and the cached progress is
                        // zeroed; for any other track only the cached progress is zeroed, which
                        // needs the cache service. The list is redrawn only if something changed.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            updateList = true;
                        }

                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            updateList = true;
                        }

                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // Deletion goes through the bound service, or starts it with a DELETE
                            // intent when it is not bound.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }

                            else
                                cacheService.deleteCached(selectedItem.uri);
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group returns true; unknown groups already returned the base class's
            // answer.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is an indeterminate progress dialog shown while info is fetched, and dialog 2
        // shows the info itself; onPrepareDialog fills both.
        switch (id)
        {
            case 3: // Progress while getting the track info
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds it anew and onPrepareDialog starts a
                        // fresh fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }

            case 2: // Track info
            {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK or cancel marks the dialog closed, so a later save stores
                                // showingTrackInfo as false.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean defaultCreated = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction the share entry becomes a toolbar action with the share icon;
        // otherwise it is removed from the menu.
        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for playlists that need refreshing, and a spinner requested
        // earlier is shown now that the entry exists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshSpinner();
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, defaultCreated);
        return result;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onPause()
    {
        super.onPause();

        // The list's scroll position is saved on every pause so refreshPlaylistView can restore
        // it.
        saveListPosition();

        retained = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the pending request, then asks before sending the user to the system write-settings
     * screen for this package; the answer comes back in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex)
    {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                                startActivityForResult(intent, 50);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                Audio540204.this.permissionRequestCode = -1;
                                Audio540204.this.permissionTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                Audio540204.this.permissionRequestCode = -1;
                                Audio540204.this.permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio540204.this.permissionRequestCode = -1;
                        Audio540204.this.permissionTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (M) writing system settings needs no runtime grant, so the method
        // returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen. If the permission is now granted and a request is
        // pending, it continues with the storage permission step; otherwise the request is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                    handleWritePermission(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the manager to load the saved playlist file with maxAgeMillisecs as the age limit; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.action.LOAD", null,
                this, Audio540204_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540204_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets the playlist index first, then plays only when the adapter has an item at that position
     * and the service is bound; the service gets this playlist with auto-resume off and a PLAY
     * intent carrying the index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem selectedItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            selectedItem = adapter.getItem(position);
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updatePlayerControls take the new title
                // from the service.
                trackTitleView = null;

                // When not yet bound, the play intent is also used to bind, and onServiceConnected
                // refreshes the controls afterwards.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }

                else
                    updatePlayerControls();
            }
        }
    }

    /**
     * Seeds the manager with a playlist built only from id, source, modes and owner class, then
     * sends an EXPAND request that names the four resource arrays and asks for a save afterwards;
     * the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540204_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio540204/playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio540204_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540204_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540204_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540204_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540204_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540204_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    private void showRefreshSpinner()
    {
        // progressPending is cleared first and set again only if the menu item is missing, so the
        // spinner appears once the menu exists.
        progressPending = false;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        else
            progressPending = true;
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call. With the service on this playlist it sets range,
     * position, total time and title, restarts the poller while playing and installs a seek
     * listener; otherwise it shows an idle player with a disabled bar, 0:00 times, the no_track
     * title and no blink.
     */
    private void updatePlayerControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when the view was not looked up yet,
                    // nothing was shown, or no_track is shown, so an error or status text stays in
                    // place.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    String time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }

                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on each call. User drags seek the service
                // only while it plays this playlist, but the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (Audio540204.this.audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                    Audio540204.this.audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }

            // If the audioService is null or we're not the player, simply disable the seekbar
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlink()
    {
        // Needs the time label to have been looked up; the label is forced visible because the
        // timer may stop during its hidden phase.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SharedPreferences getPrefs()
    {
        // Preference file that holds "PLAYLIST_MODE" and "REPEAT_MODE".
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleAction = findViewById(R.id.indicator_shuffle);
        if (shuffleAction != null)
        {
            int stateColor;

            // SEQUENTIAL shows the shuffle icon tinted with the accent colour; SHUFFLE keeps the
            // current drawable and tints it with the primary colour.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    stateColor = accentColor;
                    break;
                }

                case SHUFFLE:
                {
                    stateColor = primaryColor;
                    break;
                }

                default:
                {
                    shuffleAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleAction.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleAction.setColorFilter(stateColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Get the shuffle mode from the preferences
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // loadShuffleMode returns SEQUENTIAL when the key is absent, so the fallbacks below apply
        // only when there is no preferences object; for example, with nothing saved and a shuffled
        // playlist, the result is still SEQUENTIAL.
        if (shuffleMode == null)
        {
            // If it's not there, get it from the current playlist
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            // If there is no playlist, shuffle mode is sequential by default
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Get the repeat mode from the preferences
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // As with shuffle, the saved preference (OFF by default) wins; the playlist and the
        // service are asked only when there is no preferences object.
        if (repeatMode == null)
        {
            // If it's not there, get it from the current playlist
            if (playlist != null)
                repeatMode = playlist.repeatMode;

            // Next, get it from the service
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

            // If there is no playlist, repeat is off by default
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            return null;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Writes the keys that onCreate reads back. The info dialog's scroll position is stored
        // only while the dialog is showing; otherwise no value is written and onCreate reads 0.
        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        state.putString("LastBad7Html", lastErrorHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info state
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefresh);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the base class is also asked: the shuffle entries, and the
        // repeat entries when there is no playlist, return false so the base class sees them too.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.share:
            {
                String nowPlaying = "";

                // With a loaded track the text comes from the service, with the uri of a remote
                // item appended; otherwise it comes from the playlist's current item through
                // buildNowPlayingText, and an empty text falls back to the app name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    // Get the now playing text, because we know this is the currently loaded track
                    String text = audioService.getNowPlayingText();
                    // The no_track text is not shared as a title.
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, text);

                    // Add the URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += ' ';
                        nowPlaying += currentItem.uri;
                    }
                }

                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(nowPlayingItem);
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                getAudioEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        // Checks the submenu entry that matches the current shuffle mode; SEQUENTIAL picks the off
        // entry.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int menuId = R.id.shuffle_mode_on;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuId = R.id.shuffle_mode_off;

                item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // The repeat submenu defaults to the off entry for OFF or any mode without a case
                // below.
                int menuId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case ONE_TRACK:
                    {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                }

                item = subMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings({"deprecation", "StatementWithEmptyBody"})
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo* fields each time it is shown; dialog 3 starts the
        // info fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            default:
                return;

            case 2: // Track info
            {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null))
                    return;

                TextView textView;
                boolean visible;
                View view;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows track_has_no_title.
                    String title = (trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                    textView.setText(title);
                }

                // Each optional field shows its heading, divider line and text together when
                // non-empty, and hides all three otherwise; the same pattern repeats for album,
                // year, shoutcast and description.
                view = trackInfoView.findViewById(R.id.artist_heading);
                visible = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                if (visible)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.artist_line);
                    if (view != null)
                        view.setVisibility(View.GONE);

                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                visible = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                if (visible)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.album_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.album_line);
                    if (view != null)
                        view.setVisibility(View.GONE);

                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                visible = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                if (visible)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.year_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.year_line);
                    if (view != null)
                        view.setVisibility(View.GONE);

                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                visible = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (visible)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view != null)
                        view.setVisibility(View.GONE);

                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                visible = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                if (visible)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    view = trackInfoView.findViewById(R.id.description_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    // Restore the scroll position the dialog had before it was hidden
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    view = trackInfoView.findViewById(R.id.description_line);
                    if (view != null)
                        view.setVisibility(View.GONE);

                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

            break;

            case 3: // Progress while getting the track info
            {
                final AudioItem selectedItem = pendingItem;
                // Without a pending item the error runnable is posted and no fetch starts.
                if (selectedItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio540204_TrackInfoErrorRunnable(this));
                    }
                    return;
                }

                // Handle getting live stream info
                if (selectedItem.type.isLiveStream())
                {
                    // A live stream whose uri differs from lastErrorHtml is queried by
                    // StreamInfoTask; a matching uri skips the network and shows the dialog with
                    // empty stream info.
                    if (isNewErrorHtml(selectedItem.uri))
                    {
                        pendingItem = selectedItem;
                        Audio540204_StreamInfoListener listener = new Audio540204_StreamInfoListener(this, selectedItem);

                        StreamInfoTask downloader = new StreamInfoTask(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{selectedItem.uri});
                    }

                    else
                        showTrackInfo(selectedItem, StreamInfo.empty());

                    return;
                }

                pendingItem = selectedItem;

                // Handle assets and other tracks
                Audio540204_TrackInfoListener listener = new Audio540204_TrackInfoListener(this, selectedItem);

                // Assets are opened from the app's assets, prefixed with the playlist folder when
                // there is one; for example, folder "music" and uri "a.mp3" open "music/a.mp3".
                if (selectedItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String path = selectedItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder))
                            path = folder + "/" + path;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException exception)
                    {
                        // If the asset cannot be opened, the task and pending item are dropped and
                        // Audio540204_TrackInfoFallback is posted with the item instead.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio540204_TrackInfoFallback(this, selectedItem));
                        }
                    }
                }

                else
                {
                    // Non-asset items are read from their uri by RemoteInfoTask.
                    RemoteInfoTask networkTask = new RemoteInfoTask(listener);
                    // The task is stored before execute so a cancel from the progress dialog can
                    // reach it.
                    trackInfoTask = networkTask;
                    networkTask.execute(new String[]{selectedItem.uri});
                }
            }

            break;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back to a stopped screen re-checks an expandable playlist: an EXPANDED status
        // expands again, SAVED reloads with the one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio540204_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setTrackTitle(String title)
    {
        // statusText is set even when the view is missing, so later title decisions and the saved
        // state see it.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the receivers once per start. updatePlayerControls runs
     * before the service connects, so it shows the idle player until onServiceConnected refreshes
     * it.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The bind intent carries the START action and player type 0; bindPending blocks a
            // second bind until onStop.
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // A false result leaves cacheBound false, so the next onStart tries again and onStop does
        // not unbind.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerControls();
    }

    /**
     * Carries the service's current track and player state over to a newly loaded playlist
     * and hands that playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens when there is no service or no new playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service already holds newPlaylist itself, the index step is skipped and
                // only the player state is copied.
                if (servicePlaylist != newPlaylist)
                {
                    // A different playlist makes the method return at once, leaving the service's
                    // playlist untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service playlist's index is kept if it points at the service's current
                    // item; otherwise the new playlist is searched for that item and then for its
                    // uri. For example, if index 2 holds track B while the service plays C, found
                    // at index 5 of the new list, the result is 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The player state is copied whenever the service has a playlist, including when
                // it is the same instance.
                newPlaylist.playerState = audioService.getState();
            }

            // The new playlist also goes to the service when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, restores the saved
     * scroll position, and then handles a pending autoplay or refresh under the same rule as
     * onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540204));
        }

        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                // Autoplay takes precedence over a pending refresh; with neither pending, the
                // method returns before clearing refreshPending.
                if (autoPlayTrack >= 0)
                {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }

                else if (refreshPending)
                {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                    {
                        playTrack(0);
                    }
                }

                else
                    return;

                refreshPending = false; // clear out the pending refresh request
            }
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onStop()
    {
        // Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the
        // cache pass, unbinds both services, unregisters the receivers and drops cached views,
        // then hides the spinner and stops the blink.
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio540204_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindPending)
        {
            // Unbinding also covers a bind that has not connected yet, which is why bindPending
            // counts here.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshSpinner();
        stopBlink();
    }

    @Override
    public void onDestroy()
    {
        // An info fetch that is still running is cancelled, and the service reference is dropped
        // since the binding already ended in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The track info steps of the listener and fallback helpers: the finished task is forgotten, the dialog
     * opens scrolled to the top, and no item is pending any more.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingItem()
    {
        pendingItem = null;
    }

    /**
     * The display runs through handler because the listeners may call from a worker thread.
     * StreamInfo.empty() is compared by identity and means there is no metadata.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // The task and the pending item are cleared at once on the calling thread, before the UI
        // work is posted.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) rebuilds it.
                    removeDialog(3);

                    final String line = System.getProperty("line.separator");
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        // A non-empty song title goes under the item title after a blank line, so
                        // "Radio" and "Tune" give "Radio", two line separators, then "Tune";
                        // otherwise the item title stands alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + line + line + info.getSongTitle() : item.title;

                        String shoutcastInfo;
                        // Any non-zero status counts as online.
                        if (info.status != 0)
                            shoutcastInfo = getString(R.string.metadata_status_online) + line;
                        else
                            shoutcastInfo = getString(R.string.metadata_status_offline) + line;

                        // The remaining lines list current and unique listeners, peak listeners,
                        // maximum listeners and the bitrate, one per line, with no separator after
                        // the last.
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + line;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + line;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + line;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    }

                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so their rows are hidden; the description
                    // comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor)
    {
        // -1 means there is no swatch colour: the background stays as it is and only the title
        // colour is applied.
        if (rgb != -1)
        {
            toolbarColor = rgb;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    private void applyThemeColors(int titleColor)
    {
        // -1 asks for the toolbar theme's primary colour; without a theme, primaryColor keeps its
        // current value.
        if (titleColor == -1)
        {
            // Attempt to get the default primary color of the app (for the title text) from the theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = titleColor;
            }
        }

        else
            primaryColor = titleColor;

        // The accent starts equal to the primary colour and then takes the theme's secondary
        // colour, with the primary colour passed as the second argument.
        accentColor = primaryColor;

        // Attempt to get the default accent color of the app (for the tint color) from the theme
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }

        // Buttons and labels take the primary colour and the shuffle and repeat indicators the
        // accent colour; updateRepeatIcon and updateShuffleIcon later retint the indicators for
        // each mode.
        ImageView playAction = findViewById(R.id.play);
        if (playAction != null)
            playAction.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseAction = findViewById(R.id.pause);
        if (pauseAction != null)
            pauseAction.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleAction = findViewById(R.id.indicator_shuffle);
        if (shuffleAction != null)
            shuffleAction.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatAction = findViewById(R.id.indicator_repeat);
        if (repeatAction != null)
            repeatAction.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }
}
