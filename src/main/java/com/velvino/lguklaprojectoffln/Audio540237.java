/*
 * Shows a playlist that is either built here straight from the resource arrays or, when
 * Playlist.isExpandable is true, loaded or expanded by Audio540237_PlaylistManager, which answers
 * through PlaylistManagerReceiver. Playback runs in AudioService, which is bound in onStart and
 * unbound in onStop. AudioServiceReceiver applies the service's broadcasts only while it plays
 * this same list, and updatePlaybackUi redraws the controls from its state. Shuffle and repeat are
 * stored in shared preferences and pushed to both this list and the service's list. Track info
 * opens as a progress dialog whose preparation starts a lookup task, followed by an info dialog
 * filled from the trackInfo fields, which survive recreation through the saved state.
 */
package com.velvino.lguklaprojectoffln;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The playlist screen of section 540237: its tracks (from R.array.Audio540237_*, or through
 * Audio540237_PlaylistManager when they hold a playlist file to expand), played by AudioService,
 * with the music controls, the options menu and the track context menu (track info through the
 * track info helpers, ringtone, notification and alarm sound, share).
 */
public class Audio540237 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. The int product stays far below
     * Integer.MAX_VALUE before it widens to long.
     */
    private static final long LOAD_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * File the manager loads from and saves to for this screen. The same name goes with the LOAD,
     * EXPAND and SAVE requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio540237_playlist.json";
    /**
     * Set as the builder id, so each Playlist built by newPlaylistBuilder carries it.
     */
    private static final String PLAYLIST_ID = "Audio540237/playlist_28";
    /**
     * Prefix of the manager's action and broadcast names. Each request intent and the receiver
     * filter append suffixes such as action.LOAD or broadcast.PLAYLIST_LOADED to it.
     */
    private static final String MANAGER_PREFIX = Audio540237_PlaylistManager.getActionPrefix();
    /**
     * Prefix for the manager's extra keys, such as FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String MANAGER_EXTRA = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
    /**
     * Prefix for AudioService extras: TRACK_INDEX is sent, while STATE, SEEK_POSITION,
     * NOW_PLAYING_TEXT and ERROR_MESSAGE are read from broadcasts.
     */
    private static final String EXTRA = "com.velvino.lguklaprojectoffln.extra.";
    /**
     * Prefix for the SetRingtoneService extras AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE.
     */
    private static final String RINGTONE_EXTRA = "com.velvino.lguklaprojectoffln.SetRingtoneService.";

    // Context menu group ids; 1 to 3 are also the storage permission request codes.
    private static final int RINGTONE_ITEM_ID = 1;
    private static final int NOTIFICATION_ITEM_ID = 2;
    private static final int ALARM_ITEM_ID = 3;
    private static final int SHARE_ITEM_ID = 4;
    /**
     * Group id of the track info entry. onContextItemSelected switches on these group ids.
     */
    private static final int INFO_ITEM_ID = 6;
    /**
     * Request code for the system write-settings screen. onActivityResult continues a pending
     * sound assignment only for this code.
     */
    private static final int REQ_SET_SYSTEM_SETTING = 50;

    /**
     * Info dialog id. The dialog is created in onCreateDialog and filled in onPrepareDialog while
     * showingTrackInfo is true.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Progress dialog id. Preparing this dialog is what starts the lookup for pendingItem.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Key in this activity's own preferences for the first fully visible row. It is written in
     * onPause and scrolled to in refreshPlaylistAdapter.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Keys in the shared preferences file read by getShuffleMode and getRepeatMode. The stored
     * values are enum names.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * One checker for all instances. isParentReachable asks it with the name "material".
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Track info: the helpers fill these and open TRACK_INFO_DIALOG.
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is filled until its OK or cancel. onPrepareDialog fills
     * the views only while it is true, and the flag is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset applied to the info dialog after layout. It is zeroed for each new result and
     * saved only while the dialog shows.
     */
    private int trackInfoScrollY;
    /**
     * Layout inflated for the newest TRACK_INFO_DIALOG. onPrepareDialog, showInfoSection and
     * onSaveInstanceState read their views from it.
     */
    private View trackInfoView;
    /**
     * The running stream, asset or remote lookup. It is cancelled on a progress dialog cancel and
     * in onDestroy, and nulled once a result arrives.
     */
    private TrackInfoTask metadataTask;
    /**
     * Item whose info is being looked up. The context menu sets it before the progress dialog
     * opens, it is saved across recreation, and it is cleared when a result arrives or the lookup
     * is cancelled.
     */
    private AudioItem pendingItem;

    /**
     * This screen's list. It may be replaced by the service's own instance when both hold the same
     * list.
     */
    private Playlist playlist;
    /**
     * True when the arrays call for the manager. In that case onStop saves the list and onRestart
     * reloads or expands it again.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It always equals
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Null before the menu is built or when the list has no refresh entry. The spinner helpers
     * then leave the menu alone.
     */
    private MenuItem refreshMenuItem;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last text put in the track title view. Later updates compare it with the no_track string,
     * and it is saved across recreation.
     */
    private String statusText;
    /**
     * Default colours for the controls until applyToolbarColors replaces them with theme or swatch
     * colours.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Used only by shareText to look up the app name.
     */
    private int themeId;

    // -1 in both: no sound assignment waits for a permission.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created with the activity on the UI thread, so runnables posted through it run there.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Covers the time between bindService and onServiceConnected. Because of it, onStart does not
     * bind twice and onStop still unbinds before the connection arrives.
     */
    private boolean bindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value, so a bind that fails is tried again on the next
     * onStart.
     */
    private boolean cacheBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // audioService can come out null here. The checks below and isPlayingThisPlaylist
            // allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's copy of this list keeps its index, shuffle order and state; a
                // service that plays another list is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // A service with no list, or an empty one, is given this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on the screen and the service share one Playlist object, and the
                    // adapter is switched to it.
                    playlist = servicePlaylist;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
            }
            // Runs for every outcome, including a null service, so the controls always match the
            // current state.
            updatePlaybackUi();
            // A service paused on this list starts the blinking time display again after a
            // reconnect.
            if (isPlayingThisPlaylist() && audioService.isPaused()) {
                blinker.start();
            }
            // The indicators are redrawn from the stored preference modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at audio_cache.dat and hands it this screen's own cache
            // file to merge and delete.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio540237_cache.dat");
        }

        // cacheBound is left as it is here, so onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    // While paused, the elapsed time blinks.
    private boolean blinkVisible;
    /**
     * Each tick flips the time view between visible and invisible, and blinkVisible holds the
     * state for the next tick.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until onCreate has found the view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once a second on the seek bar while the service plays. It stops by itself once playback
     * stops or onStop sets seekBar to null.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // A position of -1 means no position and is shown as 0:00.
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    // Posts itself again only while playing, so a pause or stop ends the loop
                    // after at most one more tick.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both receivers register on this manager in onStart, so only broadcasts sent within this
        // app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540237_activity_title);

        // The music controls come from a stub. setInflatedId(NO_ID) leaves the inflated root with
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        // Play, pause, prev, next and both indicators all go to onClick, which tells them apart by
        // id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        themeId = AppDefaults.getAppNameId(this);

        // True when the activity is recreated while the info dialog or its lookup was open.
        boolean restoringInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The url of a stream already found to have no usable status page, so isNewStatus
            // skips it after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringInfo = showingTrackInfo || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll is saved only while the dialog shows.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
        }

        // True means the list goes through the manager instead of being built here.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio540237_track_types, R.array.Audio540237_track_files);
        needRefreshAction = playlistExpandable;
        // A request the manager is still working on answers through PlaylistManagerReceiver.
        if (!Audio540237_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                // A saved expanded copy up to a day old is used; while track info is restored, any age.
                loadPlaylist(restoringInfo ? 0 : LOAD_MAX_AGE_MILLISECS);
            }
            else {
                // A plain list is built here at once from the four arrays, with the stored shuffle
                // and repeat modes.
                playlist = newPlaylistBuilder().fromResources(this,
                        R.array.Audio540237_track_files,
                        R.array.Audio540237_track_titles,
                        R.array.Audio540237_track_descriptions,
                        R.array.Audio540237_track_types).build();
                // Creates the adapter on first use and scrolls to the row saved in onPause.
                refreshPlaylistAdapter();
            }
        }
        else if (Audio540237_PlaylistManager.isExpanding(this)) {
            // A running expansion shows the spinner. If the menu is not built yet,
            // onCreateOptionsMenu starts it later.
            showRefreshSpinner();
        }

        // The hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Color.WHITE stands for no swatch yet. onToolbarSwatchReady runs the same step again with
        // the real colours.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only one bind attempt runs at a time, and onStop resets the flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running yet.
            bindService(new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and dropped in onStop, so broadcasts are
        // handled only while the screen is visible.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            // Intents with no category still match a filter that lists CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Redraws the controls from whatever service state is known at this point.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the banner when the user comes back to the screen.
        AdManager.refresh();
        if (playlistExpandable) {
            // The manager's status decides what happens. EXPANDED expands again, SAVED loads the
            // saved copy within one day, and any other status keeps the current list.
            PlaylistStatus status = Audio540237_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // commit writes synchronously, so the row is stored before the pause completes.
            getPreferences(Context.MODE_PRIVATE).edit()
                    .putInt(LIST_INDEX, listIndex == RecyclerView.NO_POSITION ? 0 : listIndex).commit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the list through the manager unless the manager is already saving or expanding it.
        if (playlistExpandable && playlist != null && !Audio540237_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Also covers a bind whose connection never arrived, so that bind is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Ends progressRunnable.
        seekBar = null;
        blinker.stop();
        // Collapses the refresh view and drops any deferred spinner request.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a lookup that is still running; cancel(true) may interrupt its thread.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Drops the service reference together with the pending item.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved only while a lookup waits, so on restore pendingItem is non-null only in that
        // case.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key spelling must match the one read in onCreate.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise the key is
        // absent and the restore uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            state.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putString("StatusText", statusText);
    }

    // Playlist and its manager

    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        // Every list from this screen gets the same id, source and owner, and takes the current
        // preference modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    /** A PLAYLIST_NOT_LOADED answer (no saved copy, or too old) makes the receiver expand the list. */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Audio540237_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // 0 on the restore path in onCreate, otherwise one day.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        // The answer arrives as a manager broadcast handled by PlaylistManagerReceiver.
        startService(intent);
    }

    /** The manager fetches the section's playlist files, puts their tracks in place and saves the result. */
    private void expandPlaylist() {
        // Set before startService, so the manager's current playlist is this fresh list, with the
        // current modes, when EXPAND is handled.
        Audio540237_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Audio540237_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio540237_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio540237_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540237_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540237_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The expanded list is also saved to PLAYLIST_FILENAME, where later loads find it.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        showRefreshSpinner();
    }

    private void savePlaylist() {
        // The manager saves its current playlist, so that playlist is set to this list first.
        Audio540237_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null, this, Audio540237_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Both LOADED and EXPANDED leave the result in the manager's current playlist. A
                // null result only stops the spinner.
                Playlist newPlaylist = Audio540237_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The user's last shuffle and repeat choice wins over the file's.
                    newPlaylist.repeatMode = getRepeatMode();
                    newPlaylist.shuffleMode = getShuffleMode();
                    playlist = newPlaylist;
                    // Runs before the adapter refresh, so a service playing this list switches to
                    // the new copy.
                    applySelectedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updatePlaybackUi();
                }
                hideRefreshSpinner();
            }
            else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
            else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                // Only an expansion error stops the spinner. Other statuses are ignored here.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    hideRefreshSpinner();
                }
            }
        }
    }

    /**
     * Hands a new copy of the list to the service unless the service plays another list; the
     * service's current track keeps its place in the new copy.
     */
    private void applySelectedPlaylist(Playlist selectedPlaylist) {
        // Without a service the new list is kept only on this screen, and onServiceConnected hands
        // it over later.
        if (audioService == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            if (!currentPlaylist.isSameAs(selectedPlaylist)) {
                return;
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                // Finds the service's current item in the new copy, first with indexOf and then by
                // uri when that gives -1. If the index is still not valid, the copy keeps its own
                // index.
                int currentIndex = selectedPlaylist.indexOf(currentItem);
                if (currentIndex == -1) {
                    currentIndex = selectedPlaylist.indexOfUri(currentItem.uri);
                }
                if (selectedPlaylist.isValidIndex(currentIndex)) {
                    selectedPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The copy takes over the service's player state.
            selectedPlaylist.playerState = audioService.getState();
        }
        // A service with no list also ends up here and simply takes the new list.
        audioService.setPlaylist(selectedPlaylist);
        audioService.startIndex = 0;
    }

    private void refreshPlaylistAdapter() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is created once, with this activity as its click and context menu listener.
        // Later calls only swap its playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540237));
        }
        else {
            adapter.setPlaylist(playlist);
        }
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt(LIST_INDEX, 0));
    }

    private void notifyListChanged() {
        // Does nothing until the first adapter exists.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Most UI updates and both receivers depend on this test. It is false when there is no
        // service or no list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Playback

    private void playTrackAt(int index) {
        // Nothing happens with no list, no service or an invalid index.
        if (playlist == null || audioService == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is set on the list and also sent as the TRACK_INDEX extra.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        // The play action name comes from the service itself.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", index);
        startService(playIntent);
        updatePlaybackUi();
    }

    private void sendToService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onItemClick(int index) {
        // A negative index is ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Play takes over from any other list, at this list's current track.
            if (audioService != null) {
                // Uses the list's current index, or 0 when there is no list or the index is -1.
                playTrackAt(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                sendToService(audioService.getPauseAction());
            }
        }
        else if (id == R.id.prev || id == R.id.next) {
            // While another list plays, prev and next only move this list's selection.
            if (isPlayingThisPlaylist()) {
                // The service handles prev and next itself when it plays this list.
                sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            }
            else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                }
                else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                // Only the list display changes; nothing starts playing.
                notifyListChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap goes OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /** Shows the service's track, time and state while it plays this list, else the idle controls. */
    private void updatePlaybackUi() {
        // Looked up again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // Without a track the bar is enabled but sits at 0, and the time texts are left as
            // they are.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service's text replaces the title only when there is none or it reads
                // no_track, so an error message or the blank after a stop stays.
                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // Only drags by the user seek, because the setProgress calls in this class pass
            // fromUser as false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Play or pause follows the service's current state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // Idle state: disabled bar, zero times and the no_track title.
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
        }
        // The rows are redrawn in both branches.
        notifyListChanged();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this list, and exactly one of the two
        // buttons is visible.
        boolean pauseShown = playing && isPlayingThisPlaylist();
        findViewById(R.id.play).setVisibility(pauseShown ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(pauseShown ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the view, so later checks and the saved state see what is shown.
        statusText = title;
        ((TextView) findViewById(R.id.track_title)).setText(title);
    }

    private void setCurrentTimeText(String text) {
        currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        ((TextView) findViewById(R.id.time_total)).setText(text);
    }

    private void stopBlinking() {
        blinker.stop();
        // Leaves the time visible in whatever phase the blinker stopped.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /** Broadcasts of the service while it plays another list leave this screen as it is. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must hold a PlaybackState name; valueOf throws for any other value,
                // including null.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Stopped:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks a real title but keeps the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing already shows the pause button and the new track's text.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // A full redraw picks up the new duration and restarts the progress loop.
                        updatePlaybackUi();
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The elapsed time blinks until playing, preparing or stopped calls
                        // stopBlinking.
                        blinker.start();
                        break;
                }
                // Row highlighting follows each state change.
                notifyListChanged();
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // After a stop the title stays blank.
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Shuffle and repeat, kept in the preferences that all the screens share

    private SharedPreferences getAppPreferences() {
        // MODE_PRIVATE keeps the file to this app.
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Defaults to SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
        return Playlist.ShuffleMode.valueOf(getAppPreferences().getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF, with the same valueOf rule as shuffle.
        return Playlist.RepeatMode.valueOf(getAppPreferences().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }

    /** The service's list is shuffled too, unless it is this very list. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Turning shuffle on reshuffles this list on every call.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list, which may be this same object or another list.
        Playlist otherPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !otherPlaylist.isEqualTo(playlist))) {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored, so the menu and the indicators read the new mode from preferences.
        getAppPreferences().edit().putString(PLAYLIST_MODE_KEY, shuffleMode.name()).commit();
        // A null toastText, as on the menu path, shows nothing.
        showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // The service is told directly here, unlike shuffle, which only sets its list's field.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        getAppPreferences().edit().putString(REPEAT_MODE_KEY, repeatMode.name()).commit();
        showToast(toastText);
    }

    /** The active mode is drawn in primaryColor, the inactive one in accentColor. */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(
                shuffleMode == Playlist.ShuffleMode.SHUFFLE ? primaryColor : accentColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        // ONE_TRACK gets the repeat-one icon, while OFF and ALL_TRACKS get the plain one.
        indicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        indicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? accentColor : primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * One toast is reused, so quick taps replace the message instead of stacking toasts.
     */
    private Toast toast;

    private void showToast(String message) {
        // Null or empty messages are skipped.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Color.WHITE means no swatch: the text colour then comes from the toolbar theme. The
     * inactive colour is the theme's secondary colour.
     */
    private void applyToolbarColors(int textColor) {
        // 0 when the theme has no toolbar_theme. primaryColor then keeps its value unless
        // textColor sets it.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textColor != Color.WHITE) {
            primaryColor = textColor;
        }
        else if (toolbarTheme != 0) {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        }
        // Without a toolbar theme both colours are equal, so active and inactive indicators look
        // the same.
        accentColor = toolbarTheme != 0 ?
                ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor) :
                primaryColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(primaryColor);
        }
        // Redraws the indicators in the new colours.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A white primary leaves the controls background unchanged.
        if (primary != Color.WHITE) {
            findViewById(R.id.music_controls).setBackgroundColor(primary);
        }
        // The swatch's secondary colour becomes the text colour, and white falls back to the
        // theme.
        applyToolbarColors(secondary);
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // Share is forced into the action bar with a fixed icon.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // Refresh (expanding the list again) is there only for a list that needs expanding.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        // Checks the radio items that match the stored modes each time the menu opens.
        shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        SubMenu repeatMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        repeatMenu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
                repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.refresh) {
            // Refresh always expands again, whatever saved copy exists.
            expandPlaylist();
        }
        else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            // Menu choices pass null, so no toast appears; the checked item shows the mode
            // instead.
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF :
                    id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else if (id == R.id.goto_current_track) {
            // This screen always answers with the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                sendToService(audioService.getStopAction());
            }
        }
        else if (id == R.id.share) {
            shareText(currentShareText());
        }
        else {
            // Unhandled items go to the base class, and every branch above returns true.
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /** The service's track (with its URL when remote), else this list's current track, else the app. */
    private String currentShareText() {
        String content = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                content = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
                // A remote track's uri is added after a space, or stands alone when the title gave
                // no text.
                content += (content.length() > 0 ? " " : "") + currentItem.uri;
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when the service has no track.
            content = describeItem(playlist.getCurrentItem());
        }
        // Empty when neither case applies, and shareText then uses the app name.
        return content;
    }

    private void shareText(String content) {
        // For example, an empty text becomes listening_to filled with the app name for themeId.
        if (content.length() == 0) {
            content = getString(R.string.listening_to, AppDefaults.getAppName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // startActivity on an implicit ACTION_SEND with plain text.
        startActivity(intent);
    }

    /** "Title (Artist, Album, Year)" without the empty parts, then the URL of a remote track. */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem.title != null && audioItem.title.length() > 0) {
            String details = "";
            // For example, title "Song", artist "A", empty album and year "1999" give "Song (A,
            // 1999)".
            for (String part : new String[]{audioItem.artist, audioItem.album, audioItem.year}) {
                if (part != null && part.length() > 0) {
                    details += (details.length() > 0 ? ", " : "") + part;
                }
            }
            description = details.length() > 0 ? audioItem.title + " (" + details + ")" : audioItem.title;
            if (audioItem.isRemote()) {
                description += " " + audioItem.uri;
            }
        }
        else if (audioItem.uri != null) {
            // Without a title the uri is used alone, even for a local track.
            description = audioItem.uri;
        }
        // Wrapped in listening_to, or empty when nothing is known.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // Without the menu yet, onCreateOptionsMenu starts it.
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a deferred spinner start.
        startProgressWhenReady = false;
    }

    // Track context menu

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // An invalid index or a missing list shows no menu at all.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        contextMenu.setHeaderTitle(playlist.getItem(index).title);
        // Info is always offered, as are notification, alarm and share.
        contextMenu.add(INFO_ITEM_ID, index, 0, R.string.audio_context_menu_track_info);
        // Ringtone only on a device with a phone radio.
        if (hasTelephony()) {
            contextMenu.add(RINGTONE_ITEM_ID, index, 0, R.string.audio_context_menu_ringtone);
        }
        contextMenu.add(NOTIFICATION_ITEM_ID, index, 0, R.string.audio_context_menu_notification_sound);
        contextMenu.add(ALARM_ITEM_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        contextMenu.add(SHARE_ITEM_ID, index, 0, R.string.audio_context_menu_share);
    }

    /** The group id is the action, the item id the track's index. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // audioItem is null when there is no list.
        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        switch (menuItem.getGroupId()) {
            case INFO_ITEM_ID:
                if (audioItem != null) {
                    // The item waits in pendingItem, and preparing the progress dialog starts its
                    // lookup.
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
                return true;
            case RINGTONE_ITEM_ID:
            case NOTIFICATION_ITEM_ID:
            case ALARM_ITEM_ID:
                // Without write-settings permission the user goes to the settings screen first.
                // Either way the storage permission step follows.
                if (canWriteSettings()) {
                    applyWithStoragePermission(menuItem.getGroupId(), index);
                }
                else {
                    requestWriteSettingsPermission(menuItem.getGroupId(), index);
                }
                return true;
            case SHARE_ITEM_ID:
                if (audioItem != null) {
                    shareText(describeItem(audioItem));
                }
                else {
                    // Share with no item shows an error toast instead.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    // Ringtone, notification and alarm sound

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so earlier versions count as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** A missing TelephonyManager counts as a phone. */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static int ringtoneTypeOf(int itemId) {
        // Any id other than 1 or 2 maps to TYPE_ALARM.
        return itemId == RINGTONE_ITEM_ID ? RingtoneManager.TYPE_RINGTONE :
                itemId == NOTIFICATION_ITEM_ID ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }

    private String getSoundTypeName(int ringtoneType) {
        // Name of the sound type used in the failure toasts.
        return getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone :
                ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    private void clearPendingSound() {
        // Reset after every outcome: done, denied, cancelled, or back from settings without
        // permission.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener) {
        // Both buttons go to the same listener, which tells them apart by whichButton. A cancel,
        // such as the back key, clears the pending sound.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingSound();
                    }
                })
                .create().show();
    }

    /** Android 6 and later ask the user on the system settings screen; onActivityResult goes on. */
    private void requestWriteSettingsPermission(int itemId, int index) {
        // Stored because the answer comes back later through onActivityResult.
        pendingRequestCode = itemId;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the setting for this app only.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQ_SET_SYSTEM_SETTING);
                }
                else {
                    clearPendingSound();
                }
            }
        });
    }

    /** The item id doubles as the request code, so onRequestPermissionsResult knows the sound type. */
    private void applyWithStoragePermission(int itemId, int index) {
        // Stored before any prompt, because the permission answer arrives later.
        pendingRequestCode = itemId;
        pendingTrackIndex = index;
        // Already granted: the sound is set at once and the pending state is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsSound(index, ringtoneTypeOf(itemId));
            clearPendingSound();
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Audio540237.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    }
                    else {
                        clearPendingSound();
                    }
                }
            });
        }
        else {
            // Otherwise the system prompt appears at once, with itemId as the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SET_SYSTEM_SETTING) {
            // Goes on only if writing is now allowed and both pending values are set. For example,
            // code 2 and index 5 continue to the storage step for a notification sound.
            if (canWriteSettings() && pendingRequestCode != -1 && pendingTrackIndex != -1) {
                applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                clearPendingSound();
            }
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound requests, and every other code goes to the base class.
        if (requestCode >= RINGTONE_ITEM_ID && requestCode <= ALARM_ITEM_ID) {
            // An empty grantResults counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, ringtoneTypeOf(requestCode));
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every code, whether granted or not.
        clearPendingSound();
    }

    /** SetRingtoneService copies the track and sets it; a live stream or a ringtone without a phone can't be. */
    private void setAsSound(int index, int ringtoneType) {
        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        // Checks run in order (external storage, item, live stream, ringtone without a phone), and
        // the first failure shows its toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (audioItem == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(RINGTONE_EXTRA + "AUDIO_ITEM", audioItem);
            // playlist is non-null here because audioItem came from it.
            intent.putExtra(RINGTONE_EXTRA + "AUDIO_FOLDER", playlist.folder);
            intent.putExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    // Track info

    // The steps of a track info result that the listener and fallback helpers take: the lookup behind the
    // progress dialog and its item are done with, and the dialog opens scrolled to the top.
    void hideProgressDialog() {
        // Part of the shared result steps: the finished lookup's reference is dropped.
        metadataTask = null;
    }

    void updateTrackInfoViews() {
        pendingItem = null;
    }

    void updateTrackInfoLabels() {
        trackInfoScrollY = 0;
    }

    /** A stream's status page (from the StreamInfoListener helper), or none: fills the info fields and opens the dialog. */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Cleared at once on the calling thread, while the dialog work is posted through handler.
        metadataTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the info dialog opens.
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                // The platform line separator is placed between the title, the song and each
                // status line.
                String newline = System.getProperty("line.separator");
                trackInfoTitle = audioItem.title;
                trackInfoShoutcast = "";
                // A null result or the StreamInfo.empty() instance leaves the shoutcast section
                // blank.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    if (streamInfo.getSongTitle().length() > 0) {
                        // For example, title "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune".
                        trackInfoTitle += newline + newline + streamInfo.getSongTitle();
                    }
                    // A status of 0 reads offline and any other value online. The following lines
                    // give the listener counts and the bitrate.
                    trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                // Stream results carry no artist, album or year.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // Each new result opens at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
            }
        });
    }

    /** A stream whose status page was not one last time is not asked again. */
    private boolean isNewStatus(String uri) {
        // A null uri counts as not new, so no task starts and an empty result is shown.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            // A fresh view is made each time the dialog is created, so trackInfoView always points
            // at the newest one.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both end the showing state, so onSaveInstanceState
                            // stops saving the scroll.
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
        }
        if (id == GETTING_TRACK_INFO_DIALOG) {
            // Indeterminate progress dialog that the user can cancel.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancel with no task running leaves pendingItem untouched.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        // Removed rather than dismissed, so the next request builds a new dialog.
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Preparing the progress dialog starts the lookup; preparing the info dialog fills it. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The views are filled only while showingTrackInfo is true. A null or empty title shows
        // track_has_no_title.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // After layout, when the text has room to scroll.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Applies the saved or zeroed offset.
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // A live stream with a new uri starts a StreamInfoTask, an asset starts an
            // AssetInfoTask on its file descriptor, and anything else starts a RemoteInfoTask on
            // the uri.
            final AudioItem audioItem = pendingItem;
            if (audioItem == null) {
                // With no item, failure is reported through a posted runnable.
                handler.post(new Audio540237_TrackInfoErrorRunnable(this));
            }
            else if (audioItem.type.isLiveStream()) {
                if (isNewStatus(audioItem.uri)) {
                    StreamInfoTask streamTask = new StreamInfoTask(new Audio540237_StreamInfoListener(this, audioItem));
                    // Stored so that a cancel or onDestroy can stop it.
                    metadataTask = streamTask;
                    streamTask.execute(audioItem.uri);
                }
                else {
                    // A uri already known to lack a status page, or a null one, shows only the
                    // item's fields right away.
                    showTrackInfo(audioItem, StreamInfo.empty());
                }
            }
            else if (audioItem.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio540237_TrackInfoListener(this, audioItem));
                metadataTask = assetTask;
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3", and an empty or
                // missing folder leaves "a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                try {
                    assetTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri));
                }
                catch (IOException e) {
                    // openFd failed, for instance for a compressed or missing asset, so the
                    // fallback shows the item's own fields.
                    metadataTask = null;
                    pendingItem = null;
                    // Posted, so the dialog swap happens after this prepare call returns.
                    handler.post(new Audio540237_TrackInfoFallback(this, audioItem));
                }
            }
            else {
                RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio540237_TrackInfoListener(this, audioItem));
                metadataTask = remoteTask;
                // The remote lookup takes the item's uri as is.
                remoteTask.execute(audioItem.uri);
            }
        }
    }

    /** A section without text is hidden with its heading and line. */
    private void showInfoSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text are both hidden.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when the section is hidden.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    // AndromoActivity

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the delayed ad load is ready.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls stub, the recycler and the ad layout that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the screen title.
        return getString(R.string.Audio540237_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The screens that may act as this one's parent come from activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with "material" as the name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
