/*
 * Runs a screen that lists the tracks of one playlist and plays them. It binds to AudioService for
 * playback and to AudioCacheService for local copies, and shows the player's state in a control
 * bar with play, pause, previous, next, shuffle and repeat buttons and a seek bar. The playlist is
 * built at once from four resource arrays, unless Playlist.isExpandable reports otherwise. In that
 * case Audio540199_PlaylistManager loads or expands it, and PlaylistManagerReceiver picks up the
 * manager's local broadcasts and swaps the new list in. onStart binds both services and registers
 * the local receivers; onStop saves, unbinds and unregisters, so the bound-service fields and
 * receivers are only live between those two calls. Shuffle and repeat modes are stored in shared
 * preferences and written to both the activity's playlist and the service's. Ringtone,
 * notification and alarm actions wait on permission answers through pendingRequestCode and
 * pendingTrackIndex.
 */
package com.velvino.lguklaprojectoffln;

import android.Manifest;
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

/**
 * The activity is the click listener for the control bar and the adapter's item-click and
 * context-menu listener. updateAdapter passes this activity three times to the PlaylistAdapter
 * constructor.
 */
public class Audio540199 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs. onCreateDialog and onPrepareDialog switch on them: one shows
     * the finished track info, the other is the progress dialog shown while the info is fetched.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group and takes the track
     * position from the item id. onCreateItemContextMenu adds entries only for the track info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int CTX_RINGTONE = 1;
    private static final int CTX_NOTIFICATION = 2;
    private static final int CTX_ALARM = 3;
    private static final int CTX_SHARE = 4;
    private static final int CTX_TRACK_INFO = 6;
    private static final int CTX_CACHE_AND_PLAY = 11;
    private static final int CTX_PRECACHE = 12;
    private static final int CTX_CANCEL_DOWNLOAD = 13;
    private static final int CTX_PLAY = 14;
    private static final int CTX_RESUME = 15;
    private static final int CTX_PAUSE = 16;
    private static final int CTX_STOP = 17;
    private static final int CTX_RESET = 18;
    private static final int CTX_DELETE = 19;
    /**
     * Resource id read from AppDefaults.getAppNameId the first time onCreate runs while it is
     * still -1. Share actions pass it to AppDefaults.getAppName to build the fallback listening_to
     * text.
     */
    int defaultTheme = -1;
    /**
     * Display rotation captured in onCreate; it stays -1 if the window manager returns no default
     * display.
     */
    private int lastRotation = -1;
    /**
     * These three codes have two jobs. They are the runtime permission request codes, and they
     * select the sound kind in setSoundWithPermission. That lets onRequestPermissionsResult turn a
     * grant straight back into a RingtoneManager type.
     */
    private final static int RINGTONE_FILE_PERMISSION_REQUEST = 1;
    private final static int NOTIFICATION_FILE_PERMISSION_REQUEST = 2;
    private final static int ALARM_FILE_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * the stored sound action after the user returns.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;
    // Passed to applyColors to take the colors from the toolbar theme
    private final static int COLOR_USE_THEME = -1;
    /**
     * The action code (one of the three permission codes) and the track row waiting on a
     * permission answer; -1 means nothing is waiting. Both are always set together and reset
     * together once the request is granted, refused, cancelled or carried out.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track row from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * onServiceConnected or updateAdapter uses it, whichever first has both a playlist and the
     * service, and then sets it back to -1 whether or not the track was started.
     */
    private int autoPlayTrack = -1;
    /**
     * Text last given to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation and compared with R.string.no_track to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * Background color from the last toolbar swatch that had one; onToolbarSwatchReady also paints
     * the control bar with it.
     */
    private int toolbarColor;
    private static boolean autoStartEnabled = true;
    /**
     * File the playlist manager loads from and saves to. PLAYLIST_NAME below is only the
     * playlist's id and names no file.
     */
    private final static String PLAYLIST_FILENAME = "Audio540199_playlist.json";
    private final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * cacheConnection hands this name to requestMergeAndDelete right after switching the cache
     * service to AUDIO_CACHE_FILENAME.
     */
    private final static String AUDIO_CACHE_FILENAME_OLD = "Audio540199_cache.dat";
    private final static String PLAYLIST_NAME = "Audio540199/playlist_20";
    /**
     * Replaced in every onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private final static String EVENT_NAME = "Audio";

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the previous service after onStop. Binding is asynchronous, which is why almost every
     * use checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. serviceBinding
     * is set when bindService is issued and cleared only in onStop. onStart checks both so it
     * never issues a second bind while one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the value returned by bindService, so onStop unbinds the cache connection only when
     * the bind was accepted.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection.onServiceConnected. Cache actions in onContextItemSelected fall back
     * to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * This activity's playlist, either built in onCreate or swapped in by PlaylistManagerReceiver.
     * onServiceConnected may replace it with the service's own object when the two are the same
     * playlist.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Both tints start equal. applyColors replaces them from the toolbar theme or the swatch.
     * activeColor is used for the transport controls and the time and title texts, and for the
     * shuffle or repeat indicator when its mode is on; inactiveColor for an indicator whose mode
     * is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Switches for the context menu entries and the toolbar share action. onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu read them; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Cached control-bar views looked up on demand. onStop sets seekBar and trackTitleView to
     * null, so later callers look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Blink phase; each blinker tick shows the current time when true and hides it when false,
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity. showTrackInfo, the asset fallback and
     * the error runnable post through it, so their dialog work runs after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Returns the mode stored under PLAYLIST_MODE, with SEQUENTIAL's name as the default, so it
     * gives null only when getPrefs returns null. Enum.valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String name;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same as loadSavedShuffleMode for REPEAT_MODE, defaulting to OFF's name; it gives null only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        String name;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * The saved preference wins. The playlist, then the service, then SEQUENTIAL are consulted
     * only when loadSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: saved preference first, then playlist, service, and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Builds the screen in order: control bar, button listeners, the list, restored state, the
     * launch autoplay request, and then the playlist. The playlist is built synchronously here, or
     * requested from the manager service when it must be expanded or loaded from file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because onStart, which always follows, registers all three local receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540199_activity_title);

        ViewStub stub;
        // The control bar is a ViewStub inflated from music_controls. With NO_ID the inflated root
        // keeps whatever id that layout gives it, and the stub is hidden only if inflation returns
        // null.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached fields looked up only when null.
        // updatePlayPauseButtons repeats the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat buttons are not kept; onClick tells every button apart by
        // view id.
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize declares that content changes do not resize the RecyclerView itself, so
        // notifyDataSetChanged calls elsewhere skip re-measuring it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        if (defaultTheme == -1) {
            defaultTheme = AppDefaults.getAppNameId(this);
        }
        // Restores the fields onSaveInstanceState wrote, under the same keys: track info dialog
        // contents, status text, the refresh menu flags and whether the playlist is expandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Did we get interrupted while getting track info?
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation counts as showing info, which makes the playlist
            // load below demand a file age of 0.
            if (gettingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The control bar was inflated above, so setTrackTitle can find the title view and
                // show the saved status text at once.
                setTrackTitle(statusText);
            }
            // Spinner and refresh-menu flags come back with the state, so onCreateOptionsMenu can
            // restart a spinner that was running before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Do we need to autostart a track?
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack. After recreation autoPlayTrack stays -1, so the
        // track does not start a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested asynchronously, and its
        // result comes back through PlaylistManagerReceiver. Otherwise the playlist is built here
        // from the four resource arrays.
        if (!Audio540199_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540199_track_types, R.array.Audio540199_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Either use a fresh playlist or one that's at most a day old
                long maxAge = (showingInfo ? 0 : 1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_NAME;
                // fromResources returns the builder, which is kept for the mode and owner fields
                // set next.
                builder = builder.fromResources(this, R.array.Audio540199_track_files, R.array.Audio540199_track_titles, R.array.Audio540199_track_descriptions, R.array.Audio540199_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // audioService is still null here because binding only starts in onStart, so any
                // autoPlayTrack is left for onServiceConnected.
                updateAdapter();
            }
        } else {
            // The playlist is still being expanded or loaded from file. Finish the job.
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; after recreation the restored
                // refreshNeeded and playlistExpandable are kept as they were.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540199_track_types, R.array.Audio540199_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner. If the options menu does not exist yet,
            // startRefreshSpinner only records progressWhenReady.
            if (Audio540199_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme first; onToolbarSwatchReady may apply a swatch
        // color later.
        applyColors(COLOR_USE_THEME);
    }

    // Set the sound once the storage permission is granted
    private void setSoundWithPermission(int ringtoneType, int position) {
        // Stored first so that the rationale dialog's OK button and onRequestPermissionsResult can
        // both recover the action and the row.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the request waits for the dialog: OK requests the
            // permission, while Cancel, any other button or back clears the stored values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code, so the
                                        // grant comes back to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio540199.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale is needed, so the permission is requested directly. The code names the
            // sound kind, and pendingTrackIndex keeps the row for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Permission is already held, so the sound is applied now. Example: the notification entry
        // on row 4 arrives as (2, 4) and becomes setAsRingtone(4, TYPE_NOTIFICATION).
        switch (ringtoneType) {
            case RINGTONE_FILE_PERMISSION_REQUEST:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_FILE_PERMISSION_REQUEST:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_FILE_PERMISSION_REQUEST:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared only on this path; the request branches above leave both values for the answer
        // to use.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Get a fresh playlist if the existing one has expired.
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Sends LOAD to the playlist manager with the file name and an age limit in milliseconds.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.LOAD", null, this, Audio540199_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Contents of the track info dialog. They are kept as fields so onPrepareDialog can fill its
     * views and onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set while the GET_TRACK_INFO progress dialog is up.
     * onSaveInstanceState saves it under GettingTrackInfo, and onCreate restores it from there.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The fetch task in flight. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo and clearInfoTask drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares a stream URL against it. A live stream whose URL equals it skips the
     * fetch and shows empty stream info. volatile makes every read see the latest write from any
     * thread.
     */
    volatile String lastBadHtml;

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { trackInfoTask = null; }
    /**
     * Each helper clears one field; the listener and fallback classes call them in place of
     * touching the fields directly.
     */
    void clearPendingInfoItem() { gettingTrackInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    // set up track info dialog
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared before the post, so a cancel during the wait finds no task to abort.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog for good, so the next GET_TRACK_INFO request
                    // builds a fresh one and onPrepareDialog runs for it.
                    removeDialog(GET_TRACK_INFO);

                    // Separator between the item title and the stream's song title.
                    String nl = System.getProperty("line.separator");
                    // Without stream data only the item title is shown. The empty stream text
                    // makes onPrepareDialog hide that section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "A" with song title "B" gives "A", two line
                        // separators, then "B"; an empty song title leaves "A" alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

                        // Online when info.status is non-zero, offline otherwise, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Blank artist, album and year make onPrepareDialog hide those three sections;
                    // only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which checks it, fills in the
                    // views.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Points the playlist at the row and asks the service to play it. Nothing is sent unless the
     * adapter has an item at that position and the service reference is set.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Only submit valid tracks
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row is checked through the adapter, so a position outside the list starts nothing.
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }

        // Hands this playlist to the service, so from here on the service plays this activity's
        // list, whatever it played before.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // Play goes through a service intent carrying TRACK_INDEX, not a direct call on the
            // bound object.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached view makes refreshPlayerUi look it up again and replace the
            // title with the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound, the intent is also bound and onServiceConnected redraws
            // the bar; a bound service is redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looks up the view once and keeps it; when the layout has no such view the text is silently
     * not shown.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Main screen play button
    private ImageButton playButton;

    // Main screen pause button
    private ImageButton pauseButton;

    /**
     * Exactly one of play or pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so playback of some other playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isMine = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the timer and forces the time visible, because a tick may have left it INVISIBLE. It
     * does nothing before currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each time the timer runs this, the current time view is shown or hidden and the phase flips.
     * It starts when playback pauses and stops on any other state.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, and with
     * lastBadHtml null any non-null URL counts as new.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the seek bar and current time once a second by posting itself again while the service
     * reports playing. It stops when playback ends, and also when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    // in case we've been sent to the background
                    return;
                }
                // getPosition returns -1 when there is no usable position, which is shown as 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // ProgressBar clamps the -1 to its minimum, so the bar shows empty.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Example: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Saves the scroll row and player state whenever the activity leaves the foreground, so
     * restoreListPosition has a recent value.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Maps the request code back to a sound type and applies it to pendingTrackIndex only when the
     * first result is a grant. An empty results array, which an interrupted request gives, counts
     * as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            // set ringtone
            case RINGTONE_FILE_PERMISSION_REQUEST:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            // set notification sound
            case NOTIFICATION_FILE_PERMISSION_REQUEST:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // set alarm
            case ALARM_FILE_PERMISSION_REQUEST:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // Cleared on every path, including codes passed to super, so a stale row never carries
        // into the next request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist follows the manager's status.
     * EXPANDED expands again, SAVED reloads the file if it is at most one day old, and other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio540199_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Takes the service from the binder, redraws the bar and reconciles the playlists. A service
     * with no list or an empty list gets this one. A service list that isSameAs ours replaces
     * ours, so both work on one object. A different playlist is left playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binding) {
            ServiceBinder binder = (ServiceBinder) binding;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // Reconnecting to a paused service on this playlist resumes the blinking time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                // An empty or absent service list is replaced with this one; setAutoResume(false)
                // is applied on this path and the next.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // The launch track starts only if the service is stopped, or paused on a different
                // playlist; either way the request is used up.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, which take priority over the
            // playlist's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at AUDIO_CACHE_FILENAME once it connects, then passes it the older
     * cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binding) {
            ServiceBinder binder = (ServiceBinder) binding;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile(AUDIO_CACHE_FILENAME);
            // Migrate the old one, if necessary
            cacheService.requestMergeAndDelete(AUDIO_CACHE_FILENAME_OLD);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            adRequest = null;
        }
    };

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Runs off the main thread. It walks the playlist and brings each cache entry into line with
     * the files on disk and with what the audio service is doing. It returns whether anything
     * changed, so onPostExecute knows whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the activity's playlist and services
         * through it.
         */
        Audio540199 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When NetworkState.canUseCache is false, every file check counts as absent.
                // Complete entries are then unmarked and DOWNLOADED ones reset to NONE.
                boolean allowDownload = NetworkState.canUseCache();
                boolean allowQueued = NetworkState.canDownload();
                boolean isCurrent;
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row matches as current.
                    final boolean isAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isAudioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checks isCancelled before each row, so onStop's cancel ends the walk at the
                    // next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            isCurrent = audioItem.matches(currentItem);
                            // Is it already cached?
                            if (activity.cacheService.hasItem(key)) {
                                // Only rows the cache already knows are reconciled; unknown rows
                                // can still get a play state from the block after this one.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // Pinned: Does it still exist?
                                if (cacheItem.complete) {
                                    // A complete entry whose file is gone is unmarked.
                                    boolean exists = allowDownload && activity.isCachedFilePresent(key);
                                    if (!exists) {
                                        activity.cacheService.setItemComplete(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Not pinned: Does it exist?
                                    boolean exists = allowDownload && activity.isCachedFilePresent(key);
                                    // A DOWNLOADED entry is marked complete if its file exists and
                                    // reset to NONE if not; both count as a change.
                                    if (exists) {
                                        activity.cacheService.setItemComplete(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading only when NetworkState.canDownload
                                // allows, and never for live streams or non-downloadable items.
                                if (allowQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    // Is this file being streamed or played by the audio service?
                                    if (!isAudioPlaylist || !isCurrent) {
                                        // A PLAYING or STREAMING mark on anything other than the
                                        // service's current item of this playlist becomes STOPPED.
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the row
                            // as it is.
                            if (isAudioPlaylist && isCurrent) {
                                // This file is being streamed or played by the audio service
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Copy of loop above without service-dependent bits
                    int itemCount = activity.playlist.size();
                    // Without the service only the file checks run; play states and queued
                    // downloads are left untouched.
                    for (int itemPos = 0; itemPos < itemCount && !isCancelled(); itemPos++) {
                        AudioItem item = activity.playlist.getItem(itemPos);
                        if (item != null) {
                            String identifier = item.uri;
                            // Is it already cached?
                            if (activity.cacheService.hasItem(identifier)) {
                                CacheItem cacheState = activity.cacheService.getCacheItem(identifier);
                                // Pinned: Does it still exist?
                                if (cacheState.complete) {
                                    boolean present = allowDownload && activity.isCachedFilePresent(identifier);
                                    if (!present) {
                                        activity.cacheService.setItemComplete(identifier, false);
                                        changed = true;
                                    }
                                } else if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Not pinned: Does it exist?
                                    boolean exists = allowDownload && activity.isCachedFilePresent(identifier);
                                    if (exists) {
                                        activity.cacheService.setItemComplete(identifier, true);
                                    } else {
                                        activity.cacheService.setItemState(identifier, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread. The list is redrawn only when the task was
            // not cancelled and at least one entry changed.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

        private CacheRequest adRequest;

        @Override
        protected boolean isParentReachable() {
            // Passes this activity and the "material" key to the shared checker.
            return parentHelper.isReachable(this, "material");
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            // Analytics use the same title resource as the toolbar and the fixed type "Audio".
            return getString(R.string.Audio540199_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected void setContentView() {
            // Supplies audio_main, the layout holding every id that onCreate and the UI helpers
            // look up.
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Parent activity class names come from the activity_000_classes resource array.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        /**
         * Builds the options menu. Share is removed when shareActionEnabled is off, otherwise it
         * is pinned to the bar with the share icon. The refresh item is kept only when
         * refreshNeeded is set.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            // With sharing on, the share item is always shown as an action with the share icon
            // instead of sitting in the overflow.
            if (!shareActionEnabled) {
                menu.removeItem(R.id.share);
            } else {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

            // refreshItem is remembered for the spinner helpers; a spinner asked for before the
            // menu existed starts now.
            if (refreshNeeded) {
                refreshItem = menu.findItem(R.id.refresh);
                if (progressWhenReady) {
                    startRefreshSpinner();
                }
            } else {
                // Clearing refreshItem turns later spinner requests into the progressWhenReady
                // flag alone.
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                    int selected = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    item = submenu.findItem(selected);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu submenu = item.getSubMenu();
                if (submenu != null) {
                    // Repeat starts at the off entry and moves to the single or all entry for
                    // those modes.
                    int mode = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ONE_TRACK:
                            mode = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            mode = R.id.repeat_mode_all;
                            break;
                    }
                    item = submenu.findItem(mode);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Returns true for handled items; anything left unhandled, including both shuffle
            // entries, also goes to the superclass.
            boolean handled = false;
            String text;
            switch (item.getItemId()) {
                // There is no jump to the current track here; it always shows the no_current_track
                // toast.
                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;

                // Share text comes from three places, in order: the service's now-playing text
                // plus the URL of a remote current item; then buildNowPlayingText of the
                // playlist's current item; then listening_to with the app name.
                case R.id.share: {
                    text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // The no_track placeholder is not shared as if it were a title.
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        // See if there is a URL for the track
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Example: now playing "X" with a remote item at url U gives
                        // listening_to("X"), a space, then U.
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Used when the service has no track but the playlist has a current index.
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    // The app-name text fills in when every source came up empty.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppDefaults.getAppName(Audio540199.this, defaultTheme));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    startActivity(intent);
                    handled = true;
                    break;
                }

                // No toast text is passed, so changing shuffle from the menu is silent, unlike the
                // indicator button.
                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;

                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;

                case R.id.refresh:
                    // The scroll row is saved first because updateAdapter restores it once the
                    // expanded playlist arrives.
                    saveListPosition();
                    expandPlaylist();
                    handled = true;

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Repeat entries need a playlist; without one they fall through to the superclass.
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                // Stop is always handled, even when the service is unbound and no intent is sent.
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
            }

            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }

            return handled;
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // onCreateItemContextMenu adds each entry with a CTX_* constant as the group id and the track
            // position as the item id. So the action comes from the group, and the position comes
            // from the item id.
            int position = item.getItemId();
            // An item id of -1 carries no track position, so the base class handles it.
            if (position == -1) {
                return super.onContextItemSelected(item);
            }
            int groupId = item.getGroupId();

            switch (groupId) {

                // Ringtone, notification and alarm share one path. Without WRITE_SETTINGS that
                // permission is asked first and onActivityResult resumes; the storage permission
                // comes next in setSoundWithPermission.
                case CTX_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_FILE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_FILE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }

                case CTX_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_FILE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_FILE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }

                case CTX_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_FILE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_FILE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                }

                case CTX_SHARE: {
                    Intent intent = null;
                    int errorString = -1;
                    String nowPlaying = null;

                    // Shares buildNowPlayingText for the row, or listening_to with the app name
                    // when that text is empty. A null playlist or row shows an error toast and
                    // starts nothing.
                    if (shareMenuEnabled) {
                        if (playlist != null) {

                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(Audio540199.this, defaultTheme));
                                } else {
                                    nowPlaying = nowPlayingText;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errorString = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorString = R.string.error_no_playlist;
                        }
                        if (errorString != -1) {
                            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; onPrepareDialog for
                // GET_TRACK_INFO starts the fetch.
                case CTX_TRACK_INFO: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Needs both the playlist and a bound cache service; otherwise it does nothing.
                case CTX_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Downloads without playing. With the cache service bound it is called directly;
                // otherwise the service is started with a DOWNLOAD intent whose AUTOPLAY is false.
                case CTX_PRECACHE: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem == null) {
                            return true;
                        }
                        // Live streams and non-downloadable items are ignored.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CTX_CACHE_AND_PLAY: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only a downloadable item that is not a live stream can be cached and
                        // played; anything else ends the action as handled.
                        if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;

                        // Get a request code that will produce a unique PendingIntent
                        final int requestCode = RequestCodes.next();

                        // Intent that will be called to play the track once it is cached
                        Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        // The playlist id and the manager prefix go with the play request, so the
                        // service can tell which playlist to use when the request fires.
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540199_PlaylistManager.getPrefix());
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                        }
                        // Add a pending intent for loading the playlist in case
                        // the service needs it
                        Intent loadIntent = Audio540199_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // PendingIntent.getService matches existing intents by action, data,
                        // component and request code but not by extras, so each PendingIntent here
                        // gets its own code from RequestCodes.next.
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0));

                        // Wraps the play request; the cache service fires it once the download
                        // completes, or a toast reports a failure if it cannot be built.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // Bound cache service: the download is requested directly. Otherwise
                            // the same request goes out as a DOWNLOAD intent with AUTOPLAY true
                            // and the PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case CTX_DELETE: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem == null) {
                            return true;
                        }
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }

                // Play and resume both restart the row through playTrack; resume has no path of
                // its own here.
                case CTX_PLAY:
                case CTX_RESUME:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CTX_PAUSE:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isMyPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        // Pause acts only on the service's current row of this playlist; pausing
                        // any other row does nothing.
                        if (isMyPlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case CTX_RESET: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isMyPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean reset = false;
                        // For the current row, the service seeks to 0 and the saved cache progress
                        // is zeroed. For any other row only the cache progress is zeroed, which
                        // needs the cache service.
                        if (isMyPlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress((this.playlist.getUri(position)), 0);
                            }
                            reset = true;
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress((this.playlist.getUri(position)), 0);
                                reset = true;
                            }
                        }
                        // The list is redrawn only when something was actually reset.
                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Like pause, stop only acts on the service's current row of this playlist.
                case CTX_STOP:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isMyPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isMyPlaylist && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                // unhandled context menu item
                default:
                    // Groups not listed above go to the superclass; every handled group returns
                    // true below.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        @Override
        public void onClick(View view) {
            // Dispatches on view id; views without a case do nothing.
            if (view == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and resumes its current index,
                        // or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, previous and next go through the
                    // service. Otherwise only the playlist's index moves, and the list is redrawn
                    // to show it.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // modifies the playlist. The audio service will see it later...
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // modifies the playlist. The audio service will see it later...
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }

        /**
         * Checks, in order: external storage is mounted, a playlist exists, the row is valid, the
         * item is not a live stream, and for the ringtone type the device has a phone radio. Each
         * failure shows its own toast; success hands the work to SetRingtoneService.
         */
        private void setAsRingtone(int position, int ringtoneType) {
            if (isExternalStorageMounted()) {
                if (playlist != null) {
                    AudioItem item = null;
                    if (playlist.isValidIndex(position)) {
                        item = playlist.getItem(position);
                    }
                    if (item != null) {
                        if (!item.type.isLiveStream()) {
                            // A device without a phone radio can still set notification and alarm
                            // sounds; only the ringtone type is refused.
                            if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                // The item and the playlist folder go with the request, together
                                // with the sound type.
                                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                                // Send along the folder in case the file has to be found via assets
                                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                startService(intent);
                            } else {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * setAsRingtone only passes the three RingtoneManager types, so the exception is not
         * reached from this class.
         */
        private String getSoundTypeName(int ringtoneType) {
            String text;
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    text = getString(R.string.ringtone);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    text = getString(R.string.notification_sound);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    text = getString(R.string.alarm_sound);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
            return text;
        }

        /**
         * Before API 23 (M) the WRITE_SETTINGS grant comes with installation, so only newer
         * systems ask Settings.System.canWrite.
         */
        private boolean canWriteSettings() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.System.canWrite(this);
            }

            return true;
        }

        /**
         * PHONE_TYPE_NONE marks a device with no phone radio. Without a TelephonyManager the
         * method answers true.
         */
        private boolean hasPhone() {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (manager != null) {
                return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            }
            return true;
        }

        /**
         * OK opens the system write-settings screen for this package. The answer returns to
         * onActivityResult under WRITE_SETTINGS_REQUEST, which checks canWriteSettings again and
         * resumes from the stored code and row.
         */
        private void requestWriteSettingsPermission(int ringtoneType, int position) {
            pendingRequestCode = ringtoneType;
            pendingTrackIndex = position;

            showPermissionDialog(
                    getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI opens the settings page of this app
                                    // directly.
                                    intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
            );
        }

        /**
         * The same click listener serves both buttons and tells them apart by the which argument.
         * Back or tapping outside reaches the cancel listener instead.
         */
        private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case WRITE_SETTINGS_REQUEST:
                    // resultCode is not consulted; the permission is checked again. A grant with
                    // both stored values set continues into setSoundWithPermission, and a refusal
                    // clears them.
                    if (canWriteSettings()) {
                        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                            setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                        }
                    } else {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
            }

            // Every request code also reaches the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * One Toast is reused, so rapid taps replace its text instead of queuing more toasts. Null
         * or empty text shows nothing.
         */
        private void showToast(String text) {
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
         * Writes the mode to both this playlist and the service's. When shuffle turns on, this
         * playlist is reshuffled; the service's list is reshuffled separately only when it does
         * not pass isSameAs with this one. The mode is then saved and optionally toasted.
         */
        private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }
            Playlist audioPlaylist = null;
            if (audioService != null) {
                audioPlaylist = audioService.getPlaylist();
            }
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
                // If the two playlists aren't the same, shuffle the audio service's
                // so they both match
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean sameTracks = false;
                    if (playlist != null) {
                        sameTracks = audioPlaylist.isSameAs(playlist);
                    }
                    if (!sameTracks) {
                        audioPlaylist.shuffle();
                    }
                }
            }

            updateShuffleIndicator(mode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    // commit writes synchronously, so getShuffleMode reads the new value right
                    // after this call.
                    editor.commit();
                }
            }

            if (toastText != null && toastText.length() > 0) {
                showToast(toastText);
            }
        }

        /**
         * The service gets the mode through its setter, the playlist through its field; the
         * indicator and preference follow, as in setShuffleMode.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
            if (playlist != null) {
                playlist.repeatMode = mode;
            }
            updateRepeatIndicator(mode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
                }
            }

            if (toastText != null && toastText.length() > 0) {
                showToast(toastText);
            }
        }

        /**
         * COLOR_USE_THEME takes the primary color of the toolbar theme; any other value is used as
         * is. If the theme attribute cannot be resolved, activeColor keeps its previous value.
         */
        private void applyColors(int color) {
            if (color == COLOR_USE_THEME) {
                int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (themeRes != 0) {
                    activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                }
            } else {
                activeColor = color;
            }
            // inactiveColor falls back to activeColor, then takes the theme's secondary color when
            // the toolbar theme resolves.
            inactiveColor = activeColor;
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), activeColor);
            }

            ImageView imageView = null;
            TextView textView = null;

            imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }

            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }

            imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            // Shuffle and repeat start in the inactive tint here; their update methods apply the
            // active tint when a mode is on.
            imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }

        /**
         * SEQUENTIAL and any other mode reset the shuffle icon and use the inactive tint. SHUFFLE
         * only changes the tint and keeps the current drawable.
         */
        private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
            ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
         * and differ only in tint, inactive or active.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                switch (repeatMode) {
                    case OFF:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Shuffle and repeat modes live in one private preferences file. The scroll row and player
         * state use getPreferences, which is a separate per-activity file.
         */
        private SharedPreferences getPrefs() {
            return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
        }

        /**
         * statusText is updated even when the view is absent, so the saved state and
         * refreshPlayerUi still see the latest title.
         */
        private void setTrackTitle(String title) {
            statusText = title;
            if (trackTitleView == null) {
                trackTitleView = (TextView) findViewById(R.id.track_title);
            }
            if (trackTitleView != null) {
                trackTitleView.setText(title);
            }
        }

        @Override
        public void onItemClick(int position) {
            // Negative positions are ignored; any other row goes straight to playTrack.
            if (position < 0) {
                return;
            }
            this.playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
            // Builds nothing for an invalid row or when no playlist is loaded yet.
            if (playlist == null || !playlist.isValidIndex(position)) {
                return;
            }

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, whose title becomes the
                // menu header.
                contextMenu.add(CTX_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as its switch.
            if (ringtoneMenuEnabled && hasPhone()) {
                contextMenu.add(CTX_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(CTX_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(CTX_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(CTX_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
        /**
         * Handles the player service's local broadcasts. Every one is ignored unless the service
         * is bound and on this playlist, which isPlayingCurrentPlaylist checks.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Ignore broadcasts about other playlists
                if (!isPlayingCurrentPlaylist()) {
                    return;
                }
                if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                    intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // A new track is starting: the title becomes the now-playing text, pause
                        // is shown, the blinker stops, and the time resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            // Stop the blinker and reset the time
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped looks the seek bar up if needed, zeroes it, and blanks the title
                        // unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Remove text
                                setTrackTitle("");
                            }
                            break;

                        // Playing redraws the whole bar, which also restarts progressUpdater.
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }

                    // Refresh the UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the list, so row indicators follow the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while the seek bar is held.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Otherwise, while the service is stopped and the
                    // title is not no_track, the title is blanked instead of updated.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    // Remove text from title
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                    // Display error message in title area
                    String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                    // Errors replace the title text; a null message changes nothing.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }

        /**
         * Set when a spinner is requested before the refresh item exists; onCreateOptionsMenu
         * starts it later. Saved across recreation.
         */
        private boolean progressWhenReady;

        // Set when a track should be started automatically once the playlist is ready
        private boolean autoPlayPending;

        /**
         * Whether the refresh action stays in the options menu; it is true for expandable
         * playlists.
         */
        private boolean refreshNeeded;
        private boolean retainingInstance;

        // Indicates whether the playlist is expandable. If this is false, loadPlaylist is not called.
        private boolean playlistExpandable;

        /**
         * True while the track info result dialog is up; its OK and cancel listeners clear it.
         */
        boolean showingTrackInfo;

        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;

        /**
         * Null until onCreateOptionsMenu finds the refresh item, and null when that item was
         * removed.
         */
        private MenuItem refreshItem;

    /**
     * Expands the refresh item's action view when it exists; otherwise it only records
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

        /**
         * Both ringtone results are received and ignored.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    // Don't do anything
                } else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
                    // Don't do anything
                }
            }
        }

        private SetRingtoneReceiver ringtoneReceiver;

        private PlaylistManagerReceiver playlistReceiver;

        /**
         * Stores a playlist with this activity's id, source, modes and owner as the manager's last
         * playlist. It then sends EXPAND with the four resource array ids and asks for a save to
         * PLAYLIST_FILENAME afterwards. The spinner runs until PLAYLIST_EXPANDED or an
         * ERROR_EXPANDING status.
         */
        private void expandPlaylist() {
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540199_PlaylistManager.class);

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // This name is not a physical file, just a name to identify the playlist
            builder.id = PLAYLIST_NAME;
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            // The fully qualified class name distinguishes
            // between playlists belonging to different activities
            builder.ownerClassName = getClass().getName();
            Audio540199_PlaylistManager.setLastPlaylist(builder.build());

            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540199_track_files);
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540199_track_titles);
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540199_track_descriptions);
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540199_track_types);
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // Saving after expanding is why the EXPANDED branch of PlaylistManagerReceiver does
            // not call savePlaylist itself.
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            startRefreshSpinner();
        }

        // Called when there are changes to the list to display
        private void updateAdapter() {
            // Creates the adapter once and afterwards only gives it the new playlist. It then
            // restores the scroll row and uses up any autoplay request when the service is bound.
            PlaylistAdapter adapter;
            if (recyclerView == null) return;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540199);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restored after every playlist change, from the row saveListPosition stored.
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isSame = playlist.isSameAs(serviceList);
                    // Same rule as onServiceConnected: start only when the service is stopped, or
                    // paused on another playlist, and clear the request either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isSame = playlist.isSameAs(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Sends SAVE with the file name.
         */
        private void savePlaylist() {
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.SAVE", null, this, Audio540199_PlaylistManager.class);

            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

            // The manager reads the playlist through setLastPlaylist, so it is staged before the
            // SAVE intent goes out.
            Audio540199_PlaylistManager.setLastPlaylist(playlist);

            startService(intent);
        }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row; -1, when no row is fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Player state and current index are stored alongside the scroll row when
                        // a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Defaults to row 0 when nothing was saved.
            int scrollIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    // Hands a freshly loaded or expanded playlist to the audio service,
    // carrying over the current track and playback state where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Runs whenever the service already has a list, before any comparison.
                Playlist.prepare();
                // The track index is carried over unless the service already holds newPlaylist
                // itself. If the service's list is not the same playlist as newPlaylist, the
                // method returns and the service keeps its own list.
                if (serviceList != newPlaylist) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = serviceList.getCurrentIndex();
                    // Example: the service list's index 3 no longer holds the service's current
                    // item. The item is then looked up in newPlaylist with indexOf, then by URI,
                    // and the index found is applied only if valid.
                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // State is copied from the service whenever it had a list, even when it already
                // held newPlaylist itself.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service has no list or the lists match; a mismatch returned
            // earlier.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED swap in the manager's last playlist while keeping the current shuffle
     * and repeat modes. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares against the old list. It
                // is true when the service has no list or the same one.
                boolean servicePlaysOurs = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes retained for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null last playlist leaves the current list and UI as they are.
                Playlist lastPlaylist = Audio540199_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the adapter update, so the new list already has the
                    // service's current index and state when drawn.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again through the manager; the EXPANDED branch leaves
                    // saving to the manager's SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // The service is switched to the new list when it was idle or already on ours,
                    // even if syncServicePlaylist returned early.
                    if (servicePlaysOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // Start blinking if paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand from resources
                expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, without the save or the UI refresh.
                boolean servicePlaysOurs = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes retained for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Audio540199_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaysOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no last playlist came back.
                stopRefreshSpinner();
            } else if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Don't need to do anything
            } else if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws for an unknown name.
                // Only ERROR_EXPANDING acts, by stopping the spinner.
                String name = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Update the top of the screen from the audio service
    private void refreshPlayerUi() {
        // Looks the seek bar up on every call, since onStop clears it; without one nothing here
        // runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or the service on another playlist, the bar resets: seek bar
            // disabled at 0, play showing, both times 0:00, title no_track, no blinking.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Clear it out
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // With a track loaded, max and position come from the service; a -1 position shows
                // 0:00, and a -1 duration shows 0:00 total.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached yet or the title is
                    // unset or no_track; a fresher title from a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Initialize max time value
                    int maxValue = audioService.getDuration();
                    setTotalTimeText(maxValue != -1 ? TimeFormatter.format(maxValue) : "0:00");

                    // Starts the once-a-second updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. User drags seek the service only while
                // it plays this playlist, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Play/pause visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

        // True if the audio service is working on this activity's playlist
        private boolean isPlayingCurrentPlaylist() {
            // False whenever the service is not bound or no playlist is loaded yet.
            return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        // Writes the same keys onCreate reads, so the dialog, title and refresh flags come back
        // after recreation.
        super.onSaveInstanceState(instanceState);

        // A fetch in progress is kept so the recreated activity can resume it.
        if (gettingTrackInfoItem != null) {
            instanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the result dialog is showing; otherwise the
        // stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);

        instanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        instanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Load the player type
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a bind is already bound or outstanding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind result is kept so onStop only unbinds an accepted bind.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register all the receivers
        if (audioServiceReceiver == null) {
            // All five player actions go to one receiver; registering through the local manager
            // keeps these broadcasts inside the app.
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results are registered in the same way as the player broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager answers go to PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh the player's UI
        refreshPlayerUi();
    }

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onStop() {
        // Saves, cancels, unbinds and unregisters in turn, undoing onStart, then drops cached
        // views and stops the spinner and blinking.
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding.
        if (playlistExpandable) {
            // Only save if we're not in the middle of saving or expanding a playlist
            if (!Audio540199_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only binding was set, since bindService was already issued for it.
        if (serviceBound || serviceBinding) {
            unbindService(this.playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also stops progressUpdater at its next run, and clearing trackTitleView
        // lets the next refresh replace the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means the swatch gave none, so only the foreground is applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        // A foreground of -1 equals COLOR_USE_THEME, so applyColors then falls back to the theme
        // colors.
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private View trackInfoView;

    /**
     * Builds each managed dialog once until removeDialog. The result dialog keeps its inflated
     * view in trackInfoView for onPrepareDialog and onSaveInstanceState. The progress dialog
     * aborts the fetch when cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(Audio540199.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // saving the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(Audio540199.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the task and removes the dialog, but only while a task is
                // running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Abort the task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                result = progress;
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Display the title
                TextView textView = null;
                // An empty title falls back to track_has_no_title.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View view = null;
                TextView textView2 = null;

                view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)  view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView2 != null) {
                        textView2.setText(trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)  view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)  view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)  view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)  view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView2 != null) {
                        textView2.setText(trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)  view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)  view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView2 != null) {
                        textView2.setText(trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)  view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)  view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView2 != null) {
                        textView2.setText(trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the text has a height
                            // to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)  view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO) {
            // The item is read here because GET_TRACK_INFO carries no arguments.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml skips the request and shows empty
                    // stream info at once.
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        // Audio540199_StreamInfoListener receives the result, and trackInfoTask
                        // keeps the task so it can be cancelled.
                        StreamInfoTask task = new StreamInfoTask(new Audio540199_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                // The listener shows the track info once the task has read it
                gettingTrackInfoItem = item;
                // One listener serves both the asset and the remote task.
                TrackInfoListener listener = new Audio540199_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String assetFile = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri as is.
                        if (folder != null && !"".equals(folder)) {
                            assetFile = folder + "/" + assetFile;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // If the asset cannot be opened, no task starts, the fetch state is
                        // cleared, and Audio540199_TrackInfoFallback is posted instead.
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio540199_TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }
                // Anything that is neither a live stream nor an asset is fetched from its uri by
                // RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch. The progress dialog is removed and the user
            // told on a later pass of the message loop, after this prepare call returns.
            if (handler != null) {
                handler.post(new Audio540199_TrackInfoErrorRunnable(this));
            }
        }
    }

        @Override
        public void onDestroy() {
            // Cancels a fetch still running and drops the service reference; the services were
            // already unbound in onStop.
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }
            gettingTrackInfoItem = null;
            audioService = null;
            super.onDestroy();
        }

    /**
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". A remote item adds a
     * space and its URL. The result passes through listening_to, except that a null item or one
     * with neither title nor URL gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example with an album but no artist: title "T", album "B", year "Y" gives "T (B,
                // Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Add the URL of remote tracks
                if (item.isRemote()) {
                    // A title is always non-empty here, so remote items always get a space before
                    // the URL.
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }

                text = title;
            } else {
                // No title, see if there's a URL
                String url = item.uri;
                // Without a title, the URL is used alone if present; otherwise the text stays
                // empty.
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Non-empty text passes through listening_to; empty text returns "" so callers can
        // substitute the app name.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }
}
