package com.velvino.lguklaprojectoffln;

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

import com.velvino.lguklaprojectoffln.Playlist.RepeatMode;
import com.velvino.lguklaprojectoffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio540249 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the stored playlist file. The same name goes with the LOAD, SAVE and EXPAND intents
     * and with buildLoadIntent, so every request to the playlist manager from this screen
     * addresses the one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio540249_playlist.json";
    /**
     * Shuffle and repeat modes are stored here. The list position is stored separately, through
     * getPreferences(Context.MODE_PRIVATE).
     */
    private static final String PLAYLIST_PREFS_NAME = "com.velvino.lguklaprojectoffln.AudioActivity";
    /**
     * Key for the shuffle mode, stored as the enum constant's name. loadSavedShuffleMode reads it
     * back with ShuffleMode.valueOf, so the stored value must be a ShuffleMode constant name.
     */
    private static final String PLAYLIST_PREFS_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode, stored as the enum constant's name and read back with
     * RepeatMode.valueOf, so the value must be a RepeatMode constant name.
     */
    private static final String REPEAT_PREFS_MODE_KEY = "REPEAT_MODE";
    /**
     * Key in getPreferences(MODE_PRIVATE) for the first fully visible row; saveListPosition writes
     * it and restoreListPosition scrolls back to it.
     */
    private static final String LISTING_POSITION = "listIndex";
    /**
     * Launch intent extra naming a track index to start playing. onCreate reads it only on a fresh
     * start, with no saved state, and -1 means no track was asked for.
     */
    private static final String AUTOPLAY_TRACK_ID = "AutoPlayTrack";

    /**
     * The bundle keys below carry the status text, the menu flags and the track-info dialog across
     * recreation; onSaveInstanceState writes each one and onCreate reads them back.
     */
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";
    private static final String REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
    private static final String PROGRESS_ON_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
    /**
     * Stored next to the list position by saveListPosition: the playlist's player state, as an
     * enum name, and its current index.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String TRACK_INDEX_KEY = "currentTrack";
    private static final String TRACK_INFO_SHOWING_BUNDLE_KEY = "ShowingTrackInfo";
    /**
     * Saves lastBadHtml, the uri that isNewBadHtml compares against before a stream metadata fetch
     * is started.
     */
    private static final String BAD_HTML_BUNDLE_KEY = "LastBad7Html";
    /**
     * Saves pendingInfoItem while an info fetch is running. After recreation its presence makes
     * onCreate count track info as being restored, which drops the allowed age of the saved
     * playlist to 0.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Period of the position updater in milliseconds: while the service plays, progressUpdater
     * reposts itself this long after each run, so the bar and label move once a second.
     */
    private static final int TIMER_DURATION_MSECS = 1000;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog. The progress
     * dialog is shown while info is fetched and removed by showTrackInfo just before the info
     * dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    /**
     * Primary color handed to onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarSwatch;
    private String statusText;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows and plays. When onServiceConnected finds the service holding the
     * same list, this field is replaced by the service's own instance, so later changes to it also
     * change what the service plays.
     */
    private Playlist playlist;
    /**
     * Taken from the binder when the connection arrives and set to null in onDestroy. Most methods
     * check it for null, because clicks and broadcasts can come before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRequest adHandle;
    /**
     * Bound cache service, or null while unbound. The download, delete and rewind actions use it
     * directly when set and otherwise start AudioCacheService with an intent carrying the same
     * data.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService in onStart and is set again on connection; onStop unbinds
     * only while it is true, then clears it.
     */
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache entries with this screen's tracks; onStop cancels it
     * and drops the reference.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Phase of the pause blink: each blink tick shows the time label when this is true, hides it
     * when false, then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as a toolbar action (true) or is
     * removed from the menu.
     */
    private boolean boolFlagR = true;
    /**
     * Set once the connection arrives and cleared in onDisconnected and onStop; playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice while one is pending and onStop unbinds in either case.
     */
    private boolean bindRequested = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Saved for use with permission request callback
    private int permissionRequestCode = -1;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the row it is for while a
     * permission is outstanding. -1 in both means nothing is pending; the permission callbacks
     * read these back when the system returns and then reset them.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Variables to hold track info pending or shown
    boolean showingTrackInfo;
    /**
     * Text for the track-info dialog. showTrackInfo fills these on the UI thread, onPrepareDialog
     * shows every section whose string is non-empty, and they survive recreation through the
     * bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view; saved from the live view in
     * onSaveInstanceState and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; it stays set until the fetch ends, fails or is cancelled,
     * and is saved in the bundle while set.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and the failure paths clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another;
     * isNewBadHtml compares uris against it.
     */
    volatile String lastBadHtml;
    /**
     * Created on first use by showToast and then reused, so each new message updates the same
     * toast object rather than creating another.
     */
    private Toast toast = null;

    // Theme colors
    private int primaryColor = -536870913;
    /**
     * Both start at the same fixed value and are replaced by applyThemeColors: primaryColor tints
     * active controls and indicators that are on, accentColor tints indicators that are off.
     */
    private int accentColor = -536870913;
    /**
     * -1 means unset; onCreate fills it from AppDefaults.getAppNameId.
     */
    int themeColor = -1;

    // Variables for options menu
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the options menu; it is set whenever the
     * resource tracks are found to be expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private boolean progressRunning;

    // Context menu things
    private boolean ringtoneAllowed = true;
    /**
     * Gates for the ringtone, notification, alarm and share entries, checked both when the context
     * menu is built and again when a selection is handled.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    // Auto play
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack holds the launch-intent index until the first of onServiceConnected or
     * refreshPlaylistView that sees both a playlist and the service consumes it and resets it to
     * -1; autoPlayPending asks the same code to start track 0 instead.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection to AudioService. On connect it adopts the service's list when it is the same
     * list, or hands this screen's list to a service that has none, then runs any pending
     * auto-play and repaints the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            // The cast expects the service to return a ServiceBinder whose serviceRef refers to an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are repainted first, so the seek bar, times and buttons match the
            // service before the list comparison below.
            refreshPlaybackUi();

            // Check if the playlist was paused and, if so, start the blink
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Compare service playlist with our playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Same playlist, so use the service's copy
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // The launch-intent track plays only if the service is stopped, or paused on a
                // different list, so a list that is already playing is not interrupted. The
                // request is used up in every case.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators use the saved modes, which fall back to the playlist's and then the
            // service's modes only when preferences cannot be read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to AudioCacheService. On connect it stores the service and flag, then calls
     * switchToFile with the shared cache file name and requestMergeAndDelete with this screen's
     * own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio540249_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            adHandle = null;
        }
    };

    /**
     * Registered in onStart for the two result actions of SetRingtoneService; both are matched and
     * neither has any effect on the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do for now
            } else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do for now
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into screen state. LOADED and EXPANDED replace the
     * playlist with the manager's current one, keep this screen's modes, sync it with the service
     * and redraw; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so isSameAs compares the
                // service's list with the old list: the new list is forced onto the service only
                // when it had none or was playing this screen's list.
                final boolean needsReset = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap and copied onto the new list, so a loaded
                // file cannot override the user's saved shuffle and repeat choices.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio540249_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves again; the EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING flag that expandPlaylist sends with the request.
                    savePlaylist();
                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a service already paused on this list starts the
                    // time blink, since no state change will arrive to start it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The load produced no playlist, so the resource tracks are expanded instead; the
                // manager later answers with EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean needsReset = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio540249_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not the manager had a playlist, so every EXPANDED broadcast ends
                // the refresh animation.
                stopRefreshAnimation();
            } else if ("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // NOP
            } else if ("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant, so the
                    // manager has to send an enum name in this extra.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service and carries the service's current track over
     * into it. Nothing happens without a service or a loaded list. If the service had no list, the
     * loaded list is handed over as is. If the service's list is not the same list as the loaded
     * one, the method returns without handing anything over.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Unless the service already holds the loaded list itself, its current track is
                // carried over.
                if (oldPlaylist != loadedPlaylist) {
                    if (!oldPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Loaded playlist is the same list, so the bookmark may be valid
                    int newTrack = oldPlaylist.getCurrentIndex();
                    // The old list's bookmark is trusted only if its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. Example: the service plays X, saved at index 4, and
                    // the reload moved X to index 2, so indexOf returns 2.
                    if (newTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        // Bookmark is invalid, so look up the service's current track
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newTrack = loadedPlaylist.indexOf(current);
                            if (newTrack == -1) {
                                newTrack = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (loadedPlaylist.isValidIndex(newTrack))
                        loadedPlaylist.setCurrentIndex(newTrack);
                }
                // The new list takes over the service's playback state before it replaces the old
                // instance inside the service.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Mirrors the service's local broadcasts into the controls. Each broadcast is dropped unless
     * the service plays this screen's list, so another screen's playback does not move this seek
     * bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so STATE_CHANGED must carry a
                // PlaybackState name in its state extra.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        // Change button state to paused and start blinking
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    case Preparing:
                        // Show the new title
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        // Change button state to playing
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Clear the progress display
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Set the duration and start the progress display
                        refreshPlaybackUi();
                        // Change button state to playing
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The seek bar field is nulled in onStop and refetched by refreshPlaybackUi,
                    // so it is looked up again here in case this broadcast comes first.
                    case Stopped:
                        // Clear the progress display
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        // Change button state to paused
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track message, so
                        // after a stop it reads either empty or no-track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    default:
                        break;
                }
                // Every recognized state change redraws all rows, after the controls above are
                // updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the new position
                if (seekBar != null) {
                    // Applied only after the seek bar has been fetched; the same value drives the
                    // bar and, through TimeFormatter, the current-time label.
                    int newPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    // Update the ui
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the new text
                String title = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no-track message. A non-empty one is blanked
                // while the service is stopped unless the status already reads no-track. Example:
                // title "Song", service Stopped, status "Song" gives "".
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    title = "";
                // Show the new text
                setTitleText(title);
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for now
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                // Retrieve the error message
                String errMsg = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                // An error replaces the title text; a broadcast without a message leaves the title
                // as it was.
                if (errMsg != null) {
                    // Show the new text
                    setTitleText(errMsg);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache entries of this screen's tracks in line with the files
     * on disk and with the service's current track, and returns whether any entry changed so
     * onPostExecute can redraw. It reads the owner's fields directly, so owner must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

        Audio540249 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Stays false when the playlist or the cache service is missing, so the rows are not
            // redrawn.
            Boolean changed = false;

            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null && owner.cacheService == null) {
                    // Nothing to update without the cache service
                }
            } else {
                // Both network flags are read once per pass: the cache-use flag decides whether a
                // downloaded file still counts as usable, the download flag whether queued entries
                // start downloading.
                boolean wifi = NetworkState.canUseCache();
                boolean canDownload = NetworkState.canDownload();

                if (owner.audioService != null) {
                    // When the service plays another list, the current item is the empty item, so
                    // no row of this list matches as current.
                    final boolean isPlayingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            final boolean isCurrent = item.matches(currentItem);

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A pinned (complete) entry stays pinned only while cache use is
                                // allowed, a file name is recorded and that file exists; otherwise
                                // it is unpinned. An unpinned DOWNLOADED entry is pinned under the
                                // same test, or reset to NONE.
                                if (cacheItem.complete) {
                                    // Item is pinned; unpin it unless its cached file is usable
                                    if (!(wifi && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(uri)).exists())) {
                                        owner.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is not pinned, but is downloaded
                                    if (wifi && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(uri)).exists()) {
                                        // And it has a local file, so pin it
                                        owner.cacheService.setItemComplete(uri, true);
                                    } else {
                                        // Otherwise delete the entry
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Check for queued item that should start downloading
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is remote; live streams are skipped.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the item (unless it's a live stream)
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingList || !isCurrent)) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while the
                            // service plays, or to PAUSED while it is paused; a stopped service
                            // leaves the entry unchanged.
                            if (isPlayingList && isCurrent) {
                                // Update the current track's state indicator
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only check the cached files
                    int size = owner.playlist.size();
                    // Without the service only the pin and download states are checked; playing
                    // markers are left as they are.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // Item is pinned
                                    if (wifi && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(uri)).exists())
                                        // And it has a cached file, so it needs to remain pinned
                                        continue;
                                    owner.cacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    // Item is not pinned, but is downloaded
                                    if (wifi && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getFilePath(uri)).exists()) {
                                        // And it has a local file, so pin it
                                        owner.cacheService.setItemComplete(uri, true);
                                    } else {
                                        // Otherwise delete the entry
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after an entry was changed, since every unchanged
                                // case continues earlier in the loop.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
            // NOP
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled pass skips the redraw; onStop cancels it when the screen stops.
            if (isCancelled())
                return;

            // Update the list
            if (changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Toggles the current time display while blinking
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label's visibility; nothing happens until setCurrentTimeText has
            // fetched currentTimeView.
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service's position into the seek bar and time label and reposts itself each period
     * while the service plays, so it stops by itself once playback pauses or stops. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int newPosition = audioService.getPosition();
            if (newPosition != -1) {
                seekBar.setProgress(newPosition);
                setCurrentTimeText(TimeFormatter.format(newPosition));
            } else {
                seekBar.setProgress(newPosition);
                setCurrentTimeText("0:00");
            }
            // The repost goes through the seek bar's message queue; refreshPlaybackUi posts the
            // first run.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, TIMER_DURATION_MSECS);
        }
    };

    /** Forgets the finished info task, so a cancel of the progress dialog finds nothing to cancel. */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /** Forgets the item the info was asked for, so onSaveInstanceState no longer saves it. */
    void clearTrackInfoItem() {
        pendingInfoItem = null;
    }

    /** New track info opens at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called when an info fetch ends, possibly off the UI thread. The fetch state is cleared at
     * once and the dialog work is posted to the handler. With stream info the song title follows
     * the item title after two line breaks and a status block lists online state, listeners, peak,
     * maximum and bitrate; without info only the item title shows.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Close "getting track info" dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or the value equal by == to StreamInfo.empty() counts as no
                    // stream info.
                    if (info == null || info == StreamInfo.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // A status of 0 selects the offline text; any other value selects the
                        // online text.
                        infoShoutcast = getString(
                                info.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online) + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those three sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // view, so every field has to be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text. For example, title "Intro", artist "Band" and album "Live" give
     * "Intro (Band, Live)". The address is appended after a space when the item allows sharing it.
     * An empty title gives the address alone, or "" without one. A null item gives "". A
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildListeningText(final AudioItem item) {
        String artist;
        String album;
        String year;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;

        String listeningTo = "";
        if (item != null) {
            listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                haveArtist = artist != null && artist.length() > 0;
                haveAlbum = album != null && album.length() > 0;
                haveYear = year != null && year.length() > 0;
                // Parts inside the brackets are joined with ", ". Example: empty artist, album
                // "Live" and year "1999" give "Intro (Live, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    listeningTo += " (";
                    if (haveArtist) {
                        listeningTo += artist;
                        if (haveAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (haveYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        listeningTo += album;
                        if (haveYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (haveYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                // Remote items also share their address, separated by a space.
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // Without a title the uri alone is used; a null or empty uri gives "".
                listeningTo = item.uri;
                if (listeningTo == null || listeningTo.length() <= 0) {
                    listeningTo = "";
                }
            }
        }

        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * True when the uri is non-null and differs from the last recorded one; onPrepareDialog uses
     * it to choose between starting a stream metadata fetch and showing the item with empty stream
     * info.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing and leaves the toast as it was.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks primaryColor from the given color, or from the toolbar theme when -1 is given, and
     * accentColor from the toolbar theme's secondary color, then tints the controls. Without a
     * toolbar theme attribute primaryColor keeps its previous value and accentColor equals it.
     */
    private void applyThemeColors(int theme) {
        // Without a given color, take the primary color from the toolbar theme
        if (theme == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = theme;
        }
        // The accent starts equal to the primary color and stays so when no toolbar theme is
        // resolved.
        accentColor = primaryColor;

        // Color for indicators that are off
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        //------------------------------
        // Apply the colors to the views
        //------------------------------

        // Play button icon
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Pause button icon
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Now playing title text
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        // Position text
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        // Previous button icon
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Next button icon
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Shuffle mode button icon
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in their off color here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them from the current modes.
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Repeat mode button icon
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Total time text
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    // Handle call back for WRITE_SETTINGS
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission uses for the system settings screen.
        // The pending sound request resumes only when writing settings is now allowed and both
        // saved values are set; otherwise both are reset to -1.
        switch (requestCode) {
            case 50:
                // Check for WRITE_SETTINGS permission
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        // Handle the resulting operation
                        handleSetSoundRequest(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    // Permission was denied
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 no runtime grant exists for writing settings, so the check passes; from 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Second permission step, external storage write access. With access the sound is set at once;
     * without it the system request uses the same code (1, 2 or 3), so onRequestPermissionsResult
     * can map the code back to a sound type and read the saved track index.
     */
    private void handleSetSoundRequest(int requestCode, int trackIndex) {
        // Remember this request in case permission is granted via callback
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Requires external storage write access
        int returnCode = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // A granted permission returns 0 (PERMISSION_GRANTED), so any other value means access is
        // missing.
        if (returnCode != 0) {
            // Not allowed yet, so request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show explanation to user
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user approved, so request permissions
                                        ActivityCompat.requestPermissions(Audio540249.this,
                                                new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Same as the NEGATIVE button handling
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission from the user (onRequestPermissionsResult() will handle the callback)
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // 1, 2 and 3 are the codes from the ringtone, notification and alarm context menu
                // groups.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE is treated as phoneless.
     */
    private boolean hasPhoneHardware() {
        // Determine if there is phone hardware (is this a Wi-Fi-only device?)
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks storage, playlist, item, live-stream type and phone hardware in turn, showing a long
     * toast and stopping at the first failure, then hands the item, the playlist's folder and the
     * sound type to SetRingtoneService. An out-of-range position leaves item null and gives the
     * could-not-get-item toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs phone hardware; notification and alarm sounds are set on
        // any device.
        if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start intent to set ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * First permission step. After the user confirms, the system screen for this package's
     * write-settings permission opens with request code 50, and onActivityResult continues with
     * handleSetSoundRequest if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remember this request in case permission is granted via callback
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user approved, so take user to Settings
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Same as the NEGATIVE button case
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons go to the same handler, which tells them apart by its button argument; a back
     * press or outside tap goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener choiceHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, choiceHandler)
                .setNegativeButton(R.string.cancel, choiceHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Only the fully mounted state counts; storage mounted read-only gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean tack = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            tack = true;
        }
        return tack;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A playlist carrying
     * only this screen's id, source, modes and owner is set as the manager's current one first,
     * the resource ids travel in the intent, and the refresh animation runs until EXPANDED or an
     * ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540249_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the list built directly in onCreate.
        builder.id = "Audio540249/playlist_36";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio540249_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540249_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540249_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540249_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540249_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the saved scroll
     * position, then runs any pending auto-play. This and onServiceConnected both consume
     * autoPlayTrack; whichever runs first with both the playlist and the service does it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio540249));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Make sure the list is positioned correctly
        restoreListPosition();

        // Check for auto play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The launch track plays only if the service is stopped or paused on another list,
                // so active playback of this list is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request there is nothing more to do and the flags
                // are left as they are.
                if (!autoPlayPending)
                    return;
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager saves the list it holds as its current playlist, so that is set before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.action.SAVE",
                null,
                this,
                Audio540249_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio540249_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // Named preferences for the shuffle and repeat modes, separate from the activity
        // preferences used for the scroll position.
        return getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The fallbacks to the playlist, the service and OFF apply only if
     * loadSavedRepeatMode returns null, which happens only without a preferences object, since a
     * missing key already reads as OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: saved value, then the playlist, the service, and SEQUENTIAL; a
     * missing key already reads as SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * A missing key reads as OFF, so a fresh install starts with repeat off.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String temp = prefs.getString(REPEAT_PREFS_MODE_KEY, RepeatMode.OFF.name());
            result = RepeatMode.valueOf(temp);
        }
        return result;
    }

    /**
     * A missing key reads as SEQUENTIAL, so a fresh install starts unshuffled.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String temp = prefs.getString(PLAYLIST_PREFS_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(temp);
        }
        return result;
    }

    /**
     * Shuffle on uses primaryColor and keeps the current icon; off or any other mode resets the
     * icon and uses accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        int colorId;
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    colorId = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = accentColor;
                    break;
            }
            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only by color. The colorPrimary filter set for ALL_TRACKS is replaced by the final
     * setColorFilter below.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        int colorId;
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = accentColor;
                    break;
            }
            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's list and on the service's list, shuffling each when turning
     * shuffle on, then saves the mode and shows the text as a toast if any. The service list is
     * shuffled only when it is not in this screen's order, so a list already matching is not
     * shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode mode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFS_MODE_KEY, mode.name());
                // commit writes synchronously, so the new mode is stored before the method
                // returns.
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0)
            showToast(notificationText);
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode rather than onto its
     * playlist, and this screen's list gets the mode directly.
     */
    private void setRepeatMode(RepeatMode mode, String notificationText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_PREFS_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0)
            showToast(notificationText);
    }

    /**
     * Reads the row saved by saveListPosition, defaulting to 0, and scrolls to it if the layout
     * manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(LISTING_POSITION, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LISTING_POSITION, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Each text setter looks its view up on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * statusText keeps the last title even when the view is missing; the receivers compare against
     * it and onSaveInstanceState saves it.
     */
    private void setTitleText(String titleString) {
        statusText = titleString;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleString);
    }

    /**
     * The pause button shows only while the service plays this screen's list; otherwise play
     * shows, even when another list is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True only with both the service and a playlist present and the service's list the same as
     * this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Marks the index current in this screen's list, hands the list to the service and sends a
     * play intent with the index. The item is looked up through the adapter, so nothing is sent
     * before the adapter exists or for an index it cannot resolve. If the service is not bound
     * yet, the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
            startService(intent);
            // With titleView null, refreshPlaybackUi shows the service's now-playing text even if
            // a status text is set.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes: NONE+1 ringtone, +2 notification, +3 alarm, +4 share, +6
     * info. The ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(Menu.NONE + 6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneHardware()) {
                menu.add(Menu.NONE + 1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(Menu.NONE + 2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(Menu.NONE + 3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(Menu.NONE + 4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The group id picks the action and the item id gives the row. Besides the menu groups built
     * here, groups 11 to 19 handle download, playback and cache actions; any other group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Context menu selection
            switch (item.getGroupId()) {
                // The sound actions pass through two permission steps, write settings and then
                // storage, and the codes 1, 2 and 3 stay with the request through both.
                case Menu.NONE + 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            handleSetSoundRequest(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case Menu.NONE + 2:
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            handleSetSoundRequest(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case Menu.NONE + 3:
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            handleSetSoundRequest(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                case Menu.NONE + 4:
                    // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // Fill in app specific data (suggested text)
                                String listeningTo = buildListeningText(selectedItem);
                                // A track with no text to share falls back to a line naming the
                                // app.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                                }
                                // Create an intent to share data with other apps
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case Menu.NONE + 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Only remote, non-live items can be downloaded. The play intent for after
                        // the download carries the row, player type, playlist id, manager prefix,
                        // title if any, and a pending intent that reloads the saved playlist file.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Separate request codes keep the play and load pending intents from
                            // being taken as the same PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio540249_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio540249_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent starts the service with the same uri and
                                // autoplay data.
                                if (cacheService != null) {
                                    cacheService.requestDownload(selectedItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case Menu.NONE + 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Download without playing: the service is started with an intent when
                            // unbound, or asked directly when bound.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                case Menu.NONE + 13: {
                    // Cancelling a download needs the bound service; without it the selection does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                }
                case Menu.NONE + 14:
                case Menu.NONE + 15:
                    // Play
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and rewind act on the service only when the row is the current track
                // of the list it is playing.
                case Menu.NONE + 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case Menu.NONE + 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewinding a row the service is not playing only resets its saved progress in the
                // cache, and only when the cache service is bound.
                case Menu.NONE + 18: {
                    // Rewind to the start
                    if (audioService != null && playlist != null) {
                        boolean refreshDisplay = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            refreshDisplay = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            refreshDisplay = true;
                        }
                        if (refreshDisplay) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case Menu.NONE + 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Track info opens the progress dialog; onPrepareDialog then starts the fetch for
                // pendingInfoItem.
                case Menu.NONE + 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(trackIndex);
                        if (listItem != null) {
                            pendingInfoItem = listItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the selection as consumed, even when a guard
            // skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Rebuilds the control state from the service. While the service plays this list it enables
     * seeking, sets the maximum, position and total time, shows the now-playing text when no
     * status is shown, starts the position updater if playing, and installs the seek listener;
     * otherwise it disables the bar, zeros the times and shows no-track. It returns early if the
     * layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // If the service is playing this playlist, set up its state
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Set the max, if the service is ready
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when the title view has not been
                // fetched, no status is set, or the status is no-track, so an error message
                // already shown stays.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    // Show the now playing text
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTitleText(nowPlayingText);
                }

                String positionText = null;
                int newPosition = audioService.getPosition();
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    positionText = TimeFormatter.format(newPosition);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                // Set the total time
                String durationText;
                // A duration of -1 shows 0:00 in the total-time label.
                int duration = audioService.getDuration();
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                } else {
                    durationText = "0:00";
                }
                setTotalTimeText(durationText);

                // If the service is Playing, start the position updater
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, TIMER_DURATION_MSECS);
                }
            } else {
                // Clear the progress
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this list; the label follows the
            // thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // No action
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // No action
                }
            });

            // Set play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Without playback of this list the bar cannot be dragged and every label is reset.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the blink and leaves the time visible. Nothing happens until currentTimeView has been
     * fetched.
     */
    private void stopBlinking() {
        // Stop the blink timer and leave the time display visible
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may be this one's parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540249_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // NOP
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper, with the "material" argument, whether the parent screen can be
        // reached.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primary color of -1 leaves the controls bar background unchanged; the accent value goes to
     * applyThemeColors, where -1 again means taking the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            // Apply the primary color to the music controls
            toolbarSwatch = primaryColor;
            LinearLayout toolbarWrapper = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarWrapper != null)
                toolbarWrapper.setBackgroundColor(toolbarSwatch);
        }

        // Apply the colors to the controls on the screen
        applyThemeColors(accentColor);
    }

    /**
     * Sets up the layout, controls and list, restores dialog and menu state, then obtains the
     * playlist: if the manager is already busy it waits for its broadcasts, if the tracks are
     * expandable it requests the saved file, and otherwise it builds the list from resources at
     * once. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a broadcast manager that we will need
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540249_activity_title);

        // Bind the music controls into the toolbar
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the layout, so the lookups below find the inflated
            // play, pause, previous, next and indicator buttons.
            View mp3Controls = musicControls.inflate();
            if (mp3Controls == null) {  // failed to inflate
                musicControls.setVisibility(View.GONE);
            }
        }

        // Initialize button state here because the UI is ready now
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain this RecyclerView; later code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is passed to AppDefaults.getAppName when the share text falls back to the app
        // name.
        if (themeColor == -1)
            themeColor = AppDefaults.getAppNameId(this);

        // Restore state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_BUNDLE_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(BAD_HTML_BUNDLE_KEY);
            pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A fetch that was running counts as restoring track info, which keeps onCreate from
            // loading a day-old playlist.
            if (pendingInfoItem != null)
                restoringTrackInfo = true;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            // The restored status goes straight to the title view so it shows before the service
            // connects.
            if (statusText != null)
                setTitleText(statusText);
            progressRunning = savedInstanceState.getBoolean(PROGRESS_ON_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_BUNDLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_BUNDLE_KEY);
        } else {
            restoringTrackInfo = false;
        }

        // Check for intent attributes
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation or other recreation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_ID, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so nothing is requested here.
        if (!Audio540249_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the resource list may be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540249_track_types,
                    R.array.Audio540249_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist, accepting one up to a day old unless track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540249/playlist_36";
                // Non-expandable tracks are built synchronously from the four parallel resource
                // arrays: files, titles, descriptions and types.
                Playlist.PlaylistBuilder loaded = builder.fromResources(this,
                        R.array.Audio540249_track_files,
                        R.array.Audio540249_track_titles,
                        R.array.Audio540249_track_descriptions,
                        R.array.Audio540249_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // There's already a playlist ready to use, but check if it's expandable and the savedInstanceState was null
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540249_track_types,
                        R.array.Audio540249_track_files);

            // An expansion already under way keeps its refresh animation; it starts as soon as the
            // menu item exists.
            if (Audio540249_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume controls adjust the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Try to load an ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only recorded here; a missing display leaves the value at -1.
            displayRotation = display.getRotation();
        }

        // Initialize the Toolbar colors
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps trackInfoView for onPrepareDialog,
     * and both its OK and a cancel clear showingTrackInfo. Cancelling the progress dialog cancels
     * the running fetch, forgets the item and removes the dialog, so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // showTrackInfo clears infoTask, so a cancel after the fetch has ended
                        // does nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items. refreshMenuItem is stored so the refresh
     * animation can expand its action view, and a pending animation (progressRunning) starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (boolFlagR) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action the stored item is cleared, so start and stop of the animation
        // only update progressRunning.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle selections leave handled false, so they are also passed to the superclass; repeat
     * selections change and count only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        ShuffleMode mode = null;
        RepeatMode repeatMode = null;
        switch(item.getItemId()) {

            case R.id.refresh:
                // The scroll position is saved first because refreshPlaylistView restores it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_off:
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // This screen only shows a toast for this item and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service's now-playing text plus the remote address;
            // without a loaded track it uses the playlist's current item; with neither it names
            // the app.
            case R.id.share:
                // Fill in app specific data (suggested text)
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, nowPlayingText);

                    // Add the now playing address, if it should be shared
                    AudioItem npItem = audioService.getCurrentItem();
                    if (npItem != null && npItem.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += npItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the current track on the playlist
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                }
                // Create an intent to share data with other apps
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled =  true;
                break;

            // Stop goes to the service whatever list it plays; without a service the item still
            // counts as handled.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so the
     * radio marks follow changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu popup = shuffleMenu.getSubMenu();
            if (popup != null) {
                int itemId;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                MenuItem item = popup.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu popup = repeatMenu.getSubMenu();
            if (popup != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = popup.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleSetSoundRequest. A grant sets the saved track as the matching
     * sound; the pending request is reset for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the permission was granted, set the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If the permission was granted, set the notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If the permission was granted, set the alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds and registers on each start; the flags and null checks keep a second start from
     * binding or registering twice. refreshPlaybackUi runs last, so the controls show the no-track
     * state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Get the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            // Bound with BIND_AUTO_CREATE, so the bind creates the service if it is not running;
            // the START action comes with the intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a BroadcastReceiver for the service's broadcasts
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        // Set up a BroadcastReceiver for SetRingtoneService's broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Set up a BroadcastReceiver for the playlist manager's broadcasts
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Repaints the controls with whatever service state is known, which is the no-track state
        // on a first start.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the scroll position for the next restore even if the screen is then
     * destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts a fetch for
     * pendingInfoItem: live streams get stream metadata unless the uri matches lastBadHtml, assets
     * are read from the playlist folder, other items are fetched remotely. For the info dialog it
     * copies the info fields in, hiding each section whose text is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Get the track's metadata from the stream
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            Audio540249_StreamInfoListener listener = new Audio540249_StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    // Try to get info from the audio file
                    this.pendingInfoItem = item;
                    TrackInfoListener trackListener = new Audio540249_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask localTask = new AssetInfoTask(trackListener);
                        infoTask = localTask;
                        try {
                            String fname = item.uri;
                            String currentFolder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = currentFolder != null && !"".equals(currentFolder)
                                    ? currentFolder + "/" + fname : fname;
                            localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio540249_TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // No item to fetch, for example after a cancel, so an error runnable is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio540249_TrackInfoErrorRunnable(this));
                }
                break;
            case DIALOG_TRACK_INFO:
                // Nothing is filled when no info is meant to show or the view was never inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // An empty title shows the no-title text instead of a blank line.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        title = infoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View headLine = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headLine != null)
                        headLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headLine != null)
                        headLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headLine = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headLine != null)
                        headLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headLine != null)
                        headLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headLine = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headLine != null)
                        headLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headLine != null)
                        headLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headLine != null)
                        headLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headLine != null)
                        headLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headLine = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headLine != null)
                        headLine.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known and the saved offset can be reached.
                        if (scroll != null)
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (headLine != null)
                        headLine.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Coming back to a stopped screen with an expandable list: re-expand if the manager's last
     * status was EXPANDED, reload a saved file at most a day old if it was SAVED, and do nothing
     * for other statuses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Check if the playlist can be expanded and, if so, check for recent updates
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio540249_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is at most a day old
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is in milliseconds;
     * onCreate passes 0 while track info is being restored.
     */
    private void requestPlaylistLoad(long maxAge) {
        // Load the playlist in async mode
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.action.LOAD",
                null, this, Audio540249_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Undoes onStart: unbinds both services, cancels the cache pass, unregisters the receivers and
     * drops cached views so they are looked up again after the next start. An expandable list is
     * saved unless the manager is already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable && !Audio540249_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop listening for Audio Service broadcast messages
        if (serviceBound || bindRequested) {
            // Unbinds even when only a bind was requested, so a connection still pending does not
            // outlive the stop.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the setters and refreshPlaybackUi fetch them again after
        // the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // Later broadcasts or clicks that reach this instance see no service and skip their
        // service calls.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is taken from the live view only while the info dialog shows; otherwise
     * the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save state
        if (pendingInfoItem != null) {
            // Saved only while a fetch runs; onCreate uses its presence to treat the screen as
            // restoring track info.
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }
        outState.putString(BAD_HTML_BUNDLE_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_BUNDLE_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);
        outState.putBoolean(PROGRESS_ON_BUNDLE_KEY, progressRunning);
        outState.putBoolean(REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
        outState.putBoolean(EXPANDABLE_BUNDLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    /**
     * Play hands this screen's list to the service and plays its current index; pause and stop go
     * to the service whatever list it plays; previous and next go to the service only while it
     * plays this list, otherwise they move this list's index and redraw. The indicators cycle
     * shuffle on and off and repeat OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                // The current index goes in as is, so a list with no current track sends -1.
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Each tap flips shuffle and shows a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, back
            // to OFF, with a toast naming it.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the refresh item exists its action view is expanded at once and progressRunning is set
     * false; otherwise progressRunning is set so onCreateOptionsMenu starts the animation once the
     * item exists.
     */
    private void startRefreshAnimation() {
        boolean finishLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            finishLater = false;
        } else {
            // Start it once the menu item exists
            finishLater = true;
        }

        // Save the state
        progressRunning = finishLater;
    }

    /**
     * Collapses the action view if the item exists and clears the pending flag, so a later menu
     * creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Save the state
        progressRunning = false;
    }
}
