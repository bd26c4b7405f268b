/*
 * Shows one playlist of audio tracks in a list, with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. onStart binds the playback
 * and cache services and registers three local broadcast receivers. onStop saves an expandable
 * playlist, then unbinds and unregisters, so UI updates from the service only arrive between those
 * two calls. An expandable playlist is loaded, expanded and saved by Audio540159_PlaylistManager
 * through service intents, and PlaylistManagerReceiver receives each result, swaps in the new list
 * and syncs it with the playback service. Row context menus start track info lookups shown in
 * managed dialogs, ringtone assignment behind write-settings and storage permission checks,
 * sharing, and cache downloads.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row click and context menu listeners;
 * refreshList passes this activity three times to the PlaylistAdapter constructor, and onClick
 * tells the control buttons apart by view id.
 */
public class Audio540159 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it about this activity
     * with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Request codes
    private static final int RINGTONE_REQ_CODE = 1;
    /**
     * These three codes also serve as the ringtone kind stored in pendingType and as the runtime
     * permission request code, so onRequestPermissionsResult and requestSetRingtone can map each
     * one back to a RingtoneManager type.
     */
    private static final int NOTIFICATION_REQ_CODE = 2;
    private static final int ALARM_REQ_CODE = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request only when a result arrives with this code.
     */
    private static final int REQ_CODE_REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Showing this dialog makes onPrepareDialog start the track info lookup; when a result
     * arrives, showTrackInfo removes it and shows DIALOG_ID_TRACK_INFO in its place.
     */
    private static final int DIALOG_ID_PROGRESS = 3;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * The group id selects the action in onContextItemSelected, and the menu item id carries the
     * row position, which is used as the playlist index.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled by onContextItemSelected; onCreateItemContextMenu in this class
     * adds only the info, ringtone, notification, alarm and share groups.
     */
    private static final int GROUP_PLAY_REMOTE = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_PLAY_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    // Activity SavedInstanceState keys
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for the AudioItem whose lookup was running at save time; onCreate treats a non-null
     * value as track info to restore, even if the dialog was not yet showing.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for lastBadHtml, so the URI that stream lookups skip survives recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Key for refreshAnimating, so an animation requested before the options menu existed still
     * starts once onCreateOptionsMenu finds the refresh item.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Key for statusText, the title shown in the music controls; onCreate puts it back through
     * setTrackTitle.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Read only from the launch intent in onCreate and only on a fresh start; -1 means no track to
     * play automatically.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    // External extras
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Item context menu:
    private boolean ringtoneEnabled = true; // audio_context_menu_ringtone
    /**
     * Each flag gates both whether onCreateItemContextMenu adds its entry and whether
     * onContextItemSelected acts on it; the ringtone entry also needs canSetRingtone.
     */
    private boolean notificationEnabled = true; // audio_context_menu_notification_sound
    private boolean alarmEnabled = true; // audio_context_menu_alarm_sound
    private boolean shareEnabled = true; // audio_context_menu_share

    /** Show share action in action bar. */
    private boolean showShareAction = true;

    /**
     * Pending actions.
     */
    private int pendingType = -1; // ringtone type
    /**
     * Both pending values are -1 when nothing waits; they carry a ringtone request across the
     * rationale dialog, the permission prompt and the write-settings screen, and are reset after
     * every outcome.
     */
    private int pendingItemId = -1; // item to be consumed.

    /**
     * Id from AppDefaults used to look up the app name for share text when no track description is
     * available; -1 marks it as not yet fetched, so onCreate fetches it once.
     */
    private int appDefault = -1;

    /**
     * All three receivers are registered and unregistered through this manager, so they only see
     * broadcasts sent within this app process.
     */
    private LocalBroadcastManager broadcastManager; // Manage local broadcasts.

    /**
     * Created while the activity is constructed, so it posts to the main thread; track info
     * results and fallbacks are posted here because they show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's ScrollView; saved across recreation, reapplied after
     * the description is set, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text shown by the info dialog; a null or empty value hides that
     * field's heading, line and text views, except the title, which falls back to
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is pending; saved under GETTING_TRACK_INFO and cleared when a result
     * or failure arrives, when the progress dialog is cancelled, or in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from another thread is seen by the main thread; a live stream lookup is
     * skipped when the stream URI equals this value, and empty stream info is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; saved across recreation and cleared by the
     * dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;

    /**
     * Set when the playback connection arrives and cleared in onDestroy; the control handlers
     * check it for null because clicks can come before binding finishes.
     */
    private AudioService audioService;

    /**
     * Inflates the controls, wires the buttons and list, restores saved fields, then either starts
     * loading the expandable playlist through the manager or builds the playlist straight from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast receiver
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title for visual feedback.
        setToolbarTitle(R.string.Audio540159_activity_title);

        // Sets up the music control layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
        // the id from its own layout instead of the stub's id, and a null inflate result hides the
        // stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; both are looked up lazily, so a layout without them leaves the fields null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The other control buttons are not kept; they only need this activity as click listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // RecyclerView and adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size; the
        // adapter itself is set later by refreshList.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fetched only while still -1, so the lookup happens once per instance.
        if (appDefault == -1)
            appDefault = AppDefaults.getAppNameId(this);

        // Restore state
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was showing or a lookup was pending, and it
        // later chooses the max age given to loadPlaylist.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending lookup counts as restoring info even if the dialog had not been shown yet.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Defaults to 0, which is also what onSaveInstanceState leaves when the dialog was not
            // showing.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // setTrackTitle writes statusText back as well, so the restored value is kept
            // unchanged and the title view shows it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation that was running or requested is requested again once the menu
            // is built.
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra; on recreation autoPlayTrack keeps its
        // default -1, so the same track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // With this false, refreshList and onServiceConnected start playback only for a valid
        // autoPlayTrack.
        playFirstTrack = false;

        // Start or create a new playlist.
        if (!Audio540159_PlaylistManager.isLoading(this)) {
            // Runs only when the manager is not already loading; otherwise this instance waits for
            // the manager's broadcast instead of starting another load. Whether the playlist is
            // expandable is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array
                            .Audio540159_track_types,
                    R.array.Audio540159_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day; when track info is showing or being restored, 0 is
                // passed as the max age instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id that expandPlaylist gives its builder.
                builder.id = "Audio540159/playlist_3";
                // Builds a new playlist using the given files and the
                // current set of titles, descriptions and track types
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio540159_track_files,
                        R.array.Audio540159_track_titles,
                        R.array.Audio540159_track_descriptions,
                        R.array.Audio540159_track_types);
                // A fixed playlist takes the saved shuffle and repeat modes and records this class
                // as its owner, the same as in expandPlaylist.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Installs or updates the adapter for the new playlist and restores the saved
                // scroll position.
                refreshList();
            }
        } else {
            // After recreation the saved playlistExpandable and needRefresh stay in place; only a
            // fresh instance recomputes them here while a load is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array
                                .Audio540159_track_types,
                        R.array.Audio540159_track_files);
                needRefresh = playlistExpandable;
            }
            // If an expansion is still running, the refresh animation is requested; with no menu
            // yet it waits in refreshAnimating.
            if (Audio540159_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up volume control hardware keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad display.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation in displayRotation; it stays -1 when no display is
        // returned.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        /* Color swatches and toolbar theme */
        applyColors(-1);
    }


    /**
     * A swatch of -1 leaves the controls' background unchanged; otherwise the swatch becomes their
     * background and is kept in toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout llay = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (llay != null) {
                llay.setBackgroundColor(toolbarColor);
            }
        }
        // applyColors derives the primary color from the toolbar theme when primaryColor is -1,
        // and otherwise uses it as given.
        applyColors(primaryColor);
    }


    /**
     * Last toolbar swatch applied to the music controls' background.
     */
    protected int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the layout to the base class; onCreate then expects audio_main to contain the
     * recycler and the music_controls stub, and it calls setHasFixedSize on the recycler without a
     * null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Binds the cache and playback services and registers the receivers; each step checks its own
     * flag or field, so a second onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the playback service.
        if (!playbackBound && !bindPending) {
            // bindPending blocks a second bind while the first connection is still on its way;
            // onStop unbinds when either this flag or playbackBound is set.
            bindPending = true;
            // The START action and the playback connection are used together; onServiceConnected
            // then hands over the playlist.
            Intent bindIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Register to get service status.
        if (audioServiceReceiver == null) {
            // Receives the playback service's state, title, position, track and error broadcasts;
            // AudioServiceReceiver drops all of them unless this playlist is the one playing.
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
        if (setRingtoneReceiver == null) {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Receives the manager's loaded, not loaded, saved, expanded and error broadcasts,
            // which drive the playlist swap in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Update so the UI reflects the current service state.
        updatePlaybackUi();
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for this activity and the string
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540159_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Returns the activity-specific event name.
     */
    private static String getEventName() {
        // Builds the string "audio_event" by lowercasing the type name and adding the suffix.
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Save the current state of this activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info state, the refresh flags and the control title so onCreate can
        // rebuild the same screen; the playlist contents are handled by savePlaylist instead.
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; when absent, onCreate reads null and does not
        // treat the lookup as restoring.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog view only while it is showing; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Restore the state of this activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }



    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // The playlist travels through setLastPlaylist rather than the intent; only the file name
        // goes as an extra.
        Intent saveIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.action.SAVE", null,
                this, Audio540159_PlaylistManager.class);
        saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540159_playlist.json");
        // The handover happens before startService, so the playlist is already in place when the
        // save request is sent.
        Audio540159_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Resume the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state to the activity's preferences on every pause,
        // so restoreScroll can return to the same row.
        saveScroll();
        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        retainingInstance = false;
    }


    /**
     * Only expandable playlists react here: an EXPANDED status starts a new expansion, a SAVED
     * status reloads the saved file with the one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio540159_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    /**
     * Called when this activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The cache binding is released first; cacheBound is cleared so the next onStart binds
        // again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }


        // Skips the save while the manager is already saving, so stops in quick succession do not
        // queue duplicate saves of the same file.
        if (playlistExpandable && !Audio540159_PlaylistManager.isSaving
                (this)) {
            savePlaylist();
        }

        // Cancelling with true also interrupts the background thread; the reference is dropped so
        // no finished result is kept.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService.
        if (playbackBound || bindPending) {
            // Unbinds even when only bindPending is set, covering a bind from onStart or playTrack
            // whose connection has not arrived yet.
            unbindService(playbackConnection);
            playbackBound = false;
            bindPending = false;
        }

        // Release broadcast receiver
        if (audioServiceReceiver != null) {
            // Each receiver field is nulled after unregistering so onStart registers a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references
        trackTitleView = null;
        // trackTitleView and seekBar are looked up again on next use; updatePlaybackUi refetches
        // seekBar on every call anyway.
        seekBar = null;

        // Collapses the refresh item and clears refreshAnimating.
        stopRefreshAnimation();
        // Stops blinking only when the time view was already looked up.
        stopBlinking();

    }


    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the pending item and the service reference before the
        // base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // With the managed dialog API, onCreateDialog runs once per id and onPrepareDialog runs on
        // every showDialog; removeDialog drops a built dialog so the next showDialog creates it
        // again.
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                // Closing by OK or by cancel marks the dialog as not showing, so a
                                // later save does not restore it.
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
            case DIALOG_ID_PROGRESS:
                // Indeterminate because the lookup tasks report no progress, only a result.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog so the next
                        // showDialog builds a fresh one; with no task running, nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }});
                return progressDialog;
           default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * For the info dialog it fills the fields from the trackInfo strings; for the progress dialog
     * it starts the lookup chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            // Show track information
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to track_has_no_title, while the other fields are
                    // hidden instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each toggle their heading, line
                // and text views together, so an empty value leaves no blank row.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is applied in a runnable posted to the view, which runs after
                        // the current message, by which point the new description text is in the
                        // view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_PROGRESS) {
            // Get track information
            final AudioItem item = trackInfoItem;
            // Without a pending item an error runnable is posted to the handler instead of
            // starting a task.
            if (item != null) {
                // Live streams are queried with StreamInfoTask unless differsFromLastBad says
                // their URI matches lastBadHtml.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        Audio540159_StreamInfoListener listener = new Audio540159_StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        // The lookup result reaches this activity through the stream listener,
                        // which was given the activity and the item.
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // StreamInfo.empty() makes setStreamTrackInfo show only the title and
                    // description.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Non-stream items use the track info listener; assets are read from a file
                // descriptor, and every other item is looked up by URI through RemoteInfoTask.
                trackInfoItem = item;
                Audio540159_TrackInfoListener listener = new Audio540159_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // With playlist folder "music" and uri "a.mp3" the path is "music/a.mp3";
                        // with a null or empty folder the uri is used alone.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when it is stored compressed in the package.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the pending state is cleared and a fallback runnable for the
                        // item is posted, so the user still gets a response on the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio540159_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Remote items are queried with the item URI as the only parameter.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio540159_TrackInfoErrorRunnable(this));
            }
        }
    }

    private boolean differsFromLastBad(String uri) {
        // A null URI returns false, so a stream with no URI skips the lookup and shows empty info.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills the track info fields from the item and its stream information.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String streamText;
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as no
        // stream info.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String crlf = System.getProperty("line.separator");
            // With item title "Radio" and song "Song", the title becomes "Radio", two line
            // separators, then "Song"; an empty song title leaves just "Radio".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + crlf + crlf + streamInfo.getSongTitle() : item.title;
            // A nonzero status reads as online, zero as offline; the listener, peak, max and
            // bitrate lines follow, each on its own line.
            streamText = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + crlf
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
                    Integer.valueOf(streamInfo.uniqueListeners))
                    + crlf
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                    + crlf
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                    + crlf
                    + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            streamText = "";
        }
        // Stream items get no artist, album or year here, so onPrepareDialog hides those three
        // rows.
        trackInfoShoutcast = streamText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending task and item at once, then posts the dialog swap to the handler, which
     * runs it on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the next
                    // lookup builds a fresh progress dialog.
                    removeDialog(DIALOG_ID_PROGRESS);
                    setStreamTrackInfo(item, streamInfo);
                    // Each new result starts the info dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { trackInfoTask = null; }
    void clearPendingInfoItem() { trackInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * On connect, decides which playlist the activity and the service share: a service list that
     * isSameAs this one replaces the activity's copy, and a null or empty service list is replaced
     * by this one.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from serviceRef; the
            // steps below check audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackBound = true;
            updatePlaybackUi();
            // A paused session of this playlist makes the current time blink, as the Paused
            // broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list of another playlist is left alone here, so another
                // screen's session keeps running.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Playlist may have been refreshed
                        playlist = servicePlaylist;
                        // Each handover resets startIndex to 0 and turns auto resume off;
                        // playTrack and the pause and stop context actions follow the same order.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A launch track plays only if the service is stopped, or paused on a different
                // list, so a session of this list is not restarted; autoPlayTrack is set to -1
                // either way, for example 3 becomes -1 after playTrack(3).
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators show the saved modes, which may now match the service's playlist.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only playbackBound is cleared; audioService keeps its last reference until
            // onDestroy.
            playbackBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same ServiceBinder cast as the playback connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the service at audio_cache.dat and passes this screen's Audio540159_cache.dat
            // to requestMergeAndDelete.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio540159_cache.dat");
       }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect clears only cacheRequest; cacheService and cacheBound keep their values
            // until onStop.
            cacheRequest = null;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;


    /**
     * Checks whether a cached file exists for the given path.
     */
    private boolean isCachedFileAvailable(String filePath) {
        // Needs a bound cache service and a non-empty path; the service maps the path to a local
        // file, whose existence is then checked on disk.
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }


    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, in the background, and redraws the list afterwards if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read the playlist,
         * services and list view through it.
         */
        Audio540159 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a record is updated, and onPostExecute uses it to decide
            // whether to redraw.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both network checks are read once per run, so the whole pass uses the same
                // decision.
                boolean mayStreamOffline = NetworkState.canUseCache();
                boolean mayDownloadOnline = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // Only when the service plays this playlist does a current item exist;
                    // otherwise playingItem is AudioItem.empty().
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each step, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.matches(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A complete record stays complete only when offline use is
                                // allowed and the file exists; otherwise it is marked incomplete.
                                if (cacheItem.complete) {
                                    if (!(mayStreamOffline && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but incomplete record becomes complete when the
                                    // file can be used, and is reset to NONE otherwise; either way
                                    // the list needs redrawing.
                                    if (mayStreamOffline && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only for remote, non-stream items, and
                                // only while downloading is allowed.
                                if (mayDownloadOnline && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this playlist is set to STOPPED.
                                    if (!playingThisPlaylist || !currentItem) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets its live state, STREAMING or PLAYING while
                            // playing and PAUSED while paused; this runs whether or not the item
                            // already had a record.
                            if (playingThisPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // audioService == null
                    int numItems = activity.playlist.size();
                    // Without the playback service only the complete and downloaded reconciliation
                    // runs; no playing state is touched.
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Same rule as above: a complete record with a usable file is
                                // skipped, otherwise it is marked incomplete.
                                if (cacheItem.complete) {
                                    if (mayStreamOffline && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(uri, false);
                                } else {
                                    // Only DOWNLOADED records are reconciled here; other
                                    // incomplete states are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mayStreamOffline && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was changed, since each unchanged
                                // case continues the loop first.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.cacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground returning a Boolean.
            Boolean changed = (Boolean) result;
            // Skipped after a cancel and when the list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheRequest cacheRequest;

    /**
     * The list shown on screen; replaced by loaded or expanded playlists from the manager and, on
     * connect, by the service's copy when isSameAs matches.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    /**
     * Held only when needRefresh made onCreateOptionsMenu keep the refresh item; the animation
     * helpers fall back to refreshAnimating while it is null.
     */
    private MenuItem refreshItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both time views are looked up lazily by setCurrentTime and setTotalTime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared by onStop and playTrack so setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    /**
     * Cleared by onStop and refetched by updatePlaybackUi and resetSeekBar.
     */
    private SeekBar seekBar;


    /**
     * Used to save and restore the first visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * Marks the instance as retained during a configuration change; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Handler for options selected from the options menu.
     *
     * @param item the selected menu item
     * @return true to consume the event, false to continue with further
     * processing
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cases that set result true consume the click; everything else, including the shuffle
        // items, also reaches the base class.
        boolean result = false;

        switch (item.getItemId()) {
            // This always shows no_current_track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast
                        .LENGTH_LONG).show();
                result = true;
                break;
            // Saves the list position before the expansion replaces the playlist, then starts the
            // expansion and its refresh animation.
            case R.id.refresh: {
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;
            // Repeat modes change only while a playlist exists; without one the click goes to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Stop is sent as a service intent, and the click counts as handled even without a
            // service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // Prefers the service's now-playing text plus a remote URI; without a service track it
            // describes the playlist's current item, and with nothing at all it shares
            // listening_to with the app name.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to no_track counts as none, so the share does not say that
                    // nothing is playing.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For a title "Song" and a remote item, the text becomes the listening_to text
                    // for "Song", a space, then the URI; a remote item without a title gives the
                    // bare URI.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Only used when the playlist has a current index, -1 meaning none.
                    text = buildDescription(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the app name, so the share never
                // sends an empty message.
                String message = (text.length() == 0) ? getString(R.string.listening_to, AppDefaults.getAppName(this, appDefault)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
            }
            break;
            // Shuffle items do not set result, so the base class sees these clicks too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        // Ignores null views.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service each time, then starts at the playlist's
                // current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When this playlist is playing, the service moves to the previous track; otherwise
            // only the local index moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Reached only with no playlist at all.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as previous: the service moves when it plays this list, otherwise the
            // playlist advances locally with MANUAL as the reason.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Prepare the options menu. Called when the options menu is about to be
     * shown.
     *
     * @param menu the options menu
     * @return true to display the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu opens, the submenu entry matching the saved shuffle mode is checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts as OFF, so any repeat mode other than ONE_TRACK and ALL_TRACKS checks the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Create the options menu from the appropriate resource.
     *
     * @param menu the options menu
     * @return true to display the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share moves from the overflow into the action bar with its own icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Show share always instead of more only
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share menu item from the overflow.
            menu.removeItem(R.id.share);
        }

        /*
         * Store a reference to the refresh_playlist menu item so we can do
         * animation on it.
         */
        if (needRefresh) {
            // The refresh item is kept only when needRefresh is set; an animation requested before
            // the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // Without refreshing, the item is removed and refreshItem is null, so later animation
            // requests only set refreshAnimating.
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);

    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout as onCreate after a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    private void setCurrentTime(String currentTime) {
        // The view is looked up once and cached; a layout without time_current makes this do
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }


    /**
     * Both colors are overwritten by applyColors; the indicators use primary for an active mode
     * and secondary for an inactive one.
     */
    private int primaryColor = -536870913; // Primary color
    private int secondaryColor = -536870913; // Secondary color

    /**
     * Applies color swatches to the music controls; -1 derives the color from the toolbar theme.
     */
    private void applyColors(int primary) {
        // A primary of -1 is taken from the toolbar theme; if the theme attribute resolves to 0,
        // primaryColor keeps its previous value.
        if (primary == -1) {
            // Color is derived from toolbar theme
            int tbt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbt != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, tbt));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        // Secondary falls back to the primary color unless the toolbar theme supplies one.
        secondaryColor = primaryColor;
        int tbt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbt != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, tbt), primaryColor);
        }
        ImageView imageView;
        // Play, pause, previous, next and the three text views take the primary color; the shuffle
        // and repeat indicators start with the secondary one.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The indicator colors set here are changed again by updateShuffleIndicator and
        // updateRepeatIndicator for an active mode.
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }


    /**
     * Save a scroll position to shared preferences.
     */
    private void saveScroll() {

        // Stores the first fully visible row, 0 when no row is fully visible, plus the player
        // state name and the current index; restoreScroll reads back only listIndex.
        int lastIndex;
        if (layoutManager != null) {
            // Get index of first visible list item
            lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            // Save the scroll to shared preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }


    /**
     * Obtain the shared preferences that hold the playlist modes.
     *
     * @return Acquired shared preferences or null in case of error.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences in saveScroll, which is private to this
        // activity class; the shuffle and repeat modes live here.
        return this.getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks whether ringtone can be set.
     *
     * @return  True if ringtone can be set, false if ringtone can not be set.
     */
    private boolean canSetRingtone() {
        // Cannot set ringtone on WiFi-device as it doesn't have telephony functionality.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service counts as able to set a ringtone; a device whose phone type is
        // PHONE_TYPE_NONE cannot.
        if (tm == null) {
            return true;
        } else {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Callback for the storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission request codes equal the ringtone kinds, so a grant resumes the matching kind
        // for pendingItemId; a denial or empty result does nothing. The pending pair is cleared
        // after every code, including ones passed to the base class.
        switch (requestCode) {
            case RINGTONE_REQ_CODE : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_REQ_CODE : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_REQ_CODE : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Continues a pending ringtone request after returning from the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings page re-runs requestSetRingtone with the pending pair when
        // writing is now allowed, which may then ask for storage permission; otherwise the request
        // is dropped.
        switch (requestCode) {
            case REQ_CODE_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingItemId != -1)) {
                        requestSetRingtone(pendingType, pendingItemId);
                    }
                } else {
                    pendingType = -1;
                    pendingItemId = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the storage permission, then sets the ringtone of the given kind.
     */
    private void requestSetRingtone(int requestCode, int itemId) {
        // The pending pair is stored first, because the rationale dialog and the permission prompt
        // finish later through callbacks.
        pendingType = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is needed, the user confirms first; OK requests the permission with
            // pendingType as the code, any other button drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio540159.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            // Direct request; the answer arrives in onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With permission already granted the ringtone is set at once, then the pending pair is
        // cleared.
        switch (requestCode) {
            case RINGTONE_REQ_CODE:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQ_CODE:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQ_CODE:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        // OK opens the system write-settings page for this package and waits for onActivityResult
        // with REQ_CODE_REQUEST_WRITE_SETTINGS; cancel or any other button drops the request.
        pendingType = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                                startActivityForResult(intent, REQ_CODE_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Checks whether the app can write to settings.
     *
     * @return True if the app can write to settings; always true before Android 6.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; older versions grant the right with the
        // manifest permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else { // < 23
            return true;
        }
    }

    /**
     * Show a confirmation dialog.
     *
     * @param message Message to show with warning.
     * @param onClickListener To handle <b>YES</b> and <b>NO</b> result of the confirmation dialog.
     * @param onCancelListener To notify when dialog has been cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }



    /**
     * Saves the user selected repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Applies the mode to service and playlist, redraws the indicator, and stores the mode
        // name under REPEAT_MODE, which getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Saves the user selected shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // The local list is shuffled, and the service's list only when it is not the same as this
        // one, so the same list is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Gets the repeat mode from the settings, the playlist or the service.
     *
     * @return the repeat mode of the playlist
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved setting wins; since readSavedRepeatMode falls back to OFF when the key is
        // absent, the playlist and service branches run only if getPrefs returns null.
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }


    /**
     * Gets the shuffle mode from the settings, the playlist or the service.
     *
     * @return the shuffle mode of the playlist
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: a missing key already gives SEQUENTIAL from
        // readSavedShuffleMode.
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }


    /**
     * Reads the repeat mode from the current settings.
     *
     * @return repeat mode from settings
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf expects a name written by setRepeatMode, with OFF as the default.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }


    /**
     * Reads the shuffle mode from the current settings.
     *
     * @return shuffle mode from settings
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf expects a name written by setShuffleMode, with SEQUENTIAL as the default.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }


    /**
     * True when an animation was asked for while refreshItem was null; onCreateOptionsMenu starts
     * it once the item exists.
     */
    private boolean refreshAnimating;
    /**
     * Set for expandable playlists; controls whether the refresh menu item is kept.
     */
    private boolean needRefresh;
    /**
     * Saved across recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;

    /**
     * Set when a bind is requested and cleared in onStop.
     */
    private boolean bindPending = false;
    /**
     * Set by onServiceConnected, cleared on disconnect and in onStop.
     */
    private boolean playbackBound = false;
    private boolean playFirstTrack;
    /**
     * Visibility applied on the next blink tick, then flipped.
     */
    private boolean blinkVisible = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver; // Manage broadcasts from audio service
    private PlaylistManagerReceiver playlistManagerReceiver; // Broadcasts from playlist manager
    /**
     * Set from the launch intent and reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused so quick mode changes replace its text instead of stacking several toasts.
     */
    private Toast statusToast = null;
    /**
     * Last title given to setTrackTitle; compared with no_track to tell whether a real title is
     * showing.
     */
    private String statusText;


    /**
     * Restore the scroll for the list.
     */
    private void restoreScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key scrolls to row 0.
            int first = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    private String buildDescription(AudioItem item) {

        // Title "Song", album "Album", year "1999" and no artist give "Song (Album, 1999)". A
        // shareable item adds a space and its URI; with no title, the URI alone is used. The
        // result is wrapped in listening_to unless it is empty.
        String desc = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // May have full detail
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Order is album, artist, year, separated by commas; with artist "A" and year
                // "2000" and no album, "Title" becomes "Title (A, 2000)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                desc = title;
                // Only remote items add their URI, so local asset paths are not shared.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // Without a title, a non-empty URI is used alone; an item with neither gives an
                // empty result.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    desc = item.uri;
                }
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position becomes the menu item id, which onContextItemSelected reads back as the
        // playlist index.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            // Menu item title
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Only a real item gets its title as header and the track info entry.
                menu.setHeaderTitle(item.title);
                // Add track info
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm do not.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        int itemId = item.getItemId();
        // An id of -1 is not a row entry and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_TRACK_INFO: {
                // Sets the pending item, then showDialog leads to onPrepareDialog, which starts
                // the lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_ID_PROGRESS);
                    }
                }
                break;
            }
            case GROUP_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // Without write-settings access the user goes to the settings page first, and
                    // the request resumes in onActivityResult; the notification and alarm cases
                    // follow the same path.
                    if (canWriteSettings()) {
                        requestSetRingtone(RINGTONE_REQ_CODE, itemId);
                    } else {
                        requestWriteSettings(RINGTONE_REQ_CODE, itemId);
                    }
                }
                break;
            }
            case GROUP_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(NOTIFICATION_REQ_CODE, itemId);
                    } else {
                        requestWriteSettings(NOTIFICATION_REQ_CODE, itemId);
                    }
                }
                break;
            }
            case GROUP_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(ALARM_REQ_CODE, itemId);
                    } else {
                        requestWriteSettings(ALARM_REQ_CODE, itemId);
                    }
                }
                break;
            }
            case GROUP_SHARE: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String desc = buildDescription(audioItem);
                            // An empty description falls back to listening_to with the app name.
                            String message = (desc.length() == 0) ? getString(R.string.listening_to, AppDefaults.getAppName(this, appDefault)) : desc;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case GROUP_PLAY_REMOTE: {
                if (playlist != null) {
                    AudioItem itemChk = playlist.getItem(itemId);
                    // Only remote items that are not live streams are downloaded before play.
                    if ((itemChk != null) && itemChk.isRemote() && !itemChk.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one with an equal intent, which would otherwise be reused.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = itemChk.title;
                        intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540159_PlaylistManager.getPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", trackTitle);
                        }
                        // The pending load intent lets the play request reload this screen's saved
                        // playlist file.
                        Intent loadIntent = Audio540159_PlaylistManager.createLoadIntent(this, "Audio540159_playlist.json");
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The play intent is wrapped so it can be fired after the download, with
                        // the item's index, playlist id and manager prefix as extras.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the request goes through it directly;
                            // otherwise an explicit DOWNLOAD intent carries the same URI and
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.requestDownload(itemChk.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", itemChk.uri);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem itemChk = playlist.getItem(itemId);
                    // Same remote, non-stream condition as remote play, but the download does not
                    // start playback.
                    if ((itemChk != null) && itemChk.isRemote() && !itemChk.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(itemChk.uri);
                        } else {
                            intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", itemChk.uri);
                            // Do not fire up play intent
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing is sent.
            case GROUP_PLAY_CANCEL: {
                if (playlist != null && cacheService != null) {
                    AudioItem plItem = playlist.getItem(itemId);
                    if (plItem != null) {
                        cacheService.cancelDownload(plItem.uri);
                    }
                }
                break;
            }
            // Both play groups start the row through playTrack.
            case GROUP_PLAY:
            case GROUP_PLAY_TRACK: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is the current item of the playlist the
            // service is playing.
            case GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the playing row the service seeks to 0 and the cached progress is zeroed; for
            // any other row only the cached progress is zeroed, which needs the cache service.
            case GROUP_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // Reset so resume position is at start of track
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset, so the progress display
                    // updates.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case GROUP_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem plItem = playlist.getItem(itemId);
                    if (plItem != null) {
                        if (cacheService != null) {
                            // With no bound cache service the delete goes as a DELETE intent
                            // carrying the URI.
                            cacheService.deleteCached(plItem.uri);
                        } else {
                            intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", plItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true here; unknown groups returned through the default
        // branch.
        return true;
    }



    /**
     * Asks the playlist manager to load the playlist from file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis goes to the manager as MAX_AGE_MILLISECS; the outcome arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.action.LOAD", null,
                this, Audio540159_PlaylistManager.class);
        loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540159_playlist.json");
        loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }


    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540159_PlaylistManager.class);
        // The builder carries this screen's id, source, modes and owner, but no tracks from
        // fromResources; the track resource ids travel as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio540159/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist is passed through setLastPlaylist before the service starts, as in
        // savePlaylist.
        Audio540159_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540159_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540159_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540159_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540159_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540159_playlist.json");
        // The manager also saves after expanding, and PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status ends the animation.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Shows the playlist in the list and starts any pending auto play.
     */
    private void refreshList() {
        // Does nothing before onCreate has set up the list view.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540159));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored after the adapter has the new list.
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is used at most once, whether or not it played.
                autoPlayTrack = -1;
            } else {
                // Without an auto-play track or a first-track request there is nothing to start.
                if (!playFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either auto-play branch, so a first-track request is used at most
            // once.
            playFirstTrack = false;
        }
    }


    /**
     * Starts playing the track at the given index.
     */
    private void playTrack(int index) {
        // The index is set on the playlist even when playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Needs an adapter item at the index and a service reference; otherwise only the local
        // index changes.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the binding is gone, the play intent is reused to bind; the UI then updates when
            // the connection arrives.
            if (!playbackBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }


    /**
     * Hands the given playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track and player state into a newly loaded playlist, then
        // hands it to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds newPlaylist itself, the index search is skipped
                // and only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    // A different playlist ends the method without handing the new list to the
                    // service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's own index does not point at its current item, that item is
                    // searched in the new list with indexOf, then with indexOfUri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs even when the service already holds the same object, so the player state is
                // always copied.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    private void startRefreshAnimation() {
        // Expands the refresh action view when the item exists; otherwise the request waits in
        // refreshAnimating.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }



    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases, so a collapsed item is not started again on the next menu build.
        refreshAnimating = false;
    }

    /**
     * Shows a status message.
     *
     * @param message Message to draw
     */
    private void showToast(String message) {

        // Empty or null messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once and reused; each call replaces its text and shows it
            // again.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }


    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Shuffle mode
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and uses the primary color; other modes restore
            // the shuffle icon with the secondary color.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Repeat mode
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the single-repeat icon; ONE_TRACK and ALL_TRACKS use the primary
            // color, while OFF and other modes use the secondary one.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist; otherwise Play shows, even if another
        // playlist is playing.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }


    private void resetSeekBar() {
        // Rewinds the seek bar and current time to zero, looking the bar up if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * Updates the music controls from the playback service state.
     */
    private void updatePlaybackUi() {

        // Fetched fresh each time because onStop clears the field; without a seek bar nothing else
        // is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Controls are live only while the service plays this playlist; otherwise the else branch
        // shows the idle state.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no status exists, or it
                // reads no_track, so a title set by broadcast is kept.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    // No track title visible currently
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTime;
                // A position of -1 means none is available; the bar and label then show zero.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    // Position not available
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00" as the total.
                String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(totalTime);
                // Start updating the position on a delay
                if (audioService.isPlaying()) {
                    // Schedules progressRunnable one second later; it reposts itself while the
                    // service keeps playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set on each call; it seeks only for user drags.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Update the textview below the progress bar
                    if (fromUser) {
                        // The time label follows the drag even when the service plays another
                        // list; only the seek itself needs this playlist.
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String progressTime = TimeFormatter.format(progress);
                            setCurrentTime(progressTime);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());


        } else {
            // Idle state: disabled bar, zero times, Play visible, the no_track title and no
            // blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips updating until the service and seek bar are available.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    // Rescheduling stops once the service is no longer playing, which ends the
                    // one-second loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    /**
     * Determines whether the service is playing this activity's playlist.
     *
     * @return true if the service plays this playlist, false otherwise
     */
    private boolean isPlayingThisPlaylist() {
        // Both references must exist and the service's list must match by isSameAs.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so later checks still see the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Each tick applies blinkVisible and then flips it, so the current time alternates between
     * visible and invisible; nothing happens before the time view is looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Start the song position indicator blinking.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stop the song position indicator blinking and show it.
     */
    private void stopBlinking() {
        // Stops the timer only when the time view exists, and leaves it visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one with
     * the saved modes and is synced to the service, and NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its own list when it is absent or holds a different list;
                // updateService false then skips the direct handover below, which also avoids
                // using a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the playlist is replaced, so any fallback still reads the
                // old list's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio540159_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are copied into the loaded list before
                    // the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A missing or unusable saved file is rebuilt by expanding the resources.
            if ("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The expanded list comes through the same static handover as a loaded one.
                Playlist expanded = Audio540159_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not a list arrived.
                stopRefreshAnimation();
                return;
            }
            if (!"com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the animation; other errors leave it
                // running.
                String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Receiver for broadcast intents from the playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service plays this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and Pause, and resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped rewinds and shows Play; a real title is blanked, but no_track is
                    // kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole control set and restarts the position loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their play markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time label jump to the position from the broadcast.
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a new text is blanked when a real
                // title is already shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Checks in order external storage, playlist, valid item, not a live stream and, for the
     * ringtone kind, telephony; the first failed check shows a toast, and success starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setRingtone(int index, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone kind needs it.
                        if (canSetRingtone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Accepts only the three RingtoneManager kinds this class uses; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * Checks if external storage is available for read and write.
     *
     * @return true if external storage is mounted, false otherwise
     */
    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state, which allows both reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
