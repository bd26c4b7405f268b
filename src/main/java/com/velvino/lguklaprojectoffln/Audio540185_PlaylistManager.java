/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist from string-array resources, and saving it back to
 * a file. Each action sets a status through setStatus, which keeps it in the status field and also
 * persists it to SharedPreferences, so the static checkers such as readStatus and isExpanding work
 * without a service instance. Results go out as local broadcasts, and loads and expansions also
 * notify AudioService. The loaded playlist is kept in the static currentPlaylist, so an expand or
 * save needs an earlier load or a call to setCurrentPlaylist. A cancel request is handled at once
 * in onStartCommand, which sets flags that the worker checks after each long step.
 */
package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540185_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every broadcast action below, so receivers can match the whole family.
     */
    public static final String BROADCAST_PREFIX
            = "com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under
     * PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager";
    private static final String EXTRA_PREFIX =
            "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
    // Parameters
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only by ACTION_LOAD: a positive value rejects older files as STALE, and 0 turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Preferences stored
    private static final String PREF_STATUS = "STATUS";
    // Actions
    private static final String ACTION_PREFIX =
            "com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.action.";
    /**
     * Request actions, dispatched in onHandleIntent; ACTION_CANCEL is instead acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Use this action to notify that a playlist is loaded.
     * Extras: EXTRA_FILENAME, EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Use this action to notify that the playlist was not loaded (stale, not found or not readable).
     * Extras: EXTRA_STATUS, EXTRA_FILENAME.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Use this action to notify that a playlist was expanded from a resource.
     * Extras: EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Use this action to notify that a playlist was saved.
     * Extras: EXTRA_FILENAME.
     */
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Use this action to notify that there was an error.
     * Extras: EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    // Members

    /**
     * The (singleton) playlist currently being handled (one at a time only)
     */
    private static Playlist currentPlaylist;

    /*
     * Reads and writes the playlist file
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /*
     * Creates the playlist from resources
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Broadcasts notifications to Activities
     */
    private LocalBroadcastManager localBroadcastManager;

    /*
     * Status of this service
     */
    private volatile PlaylistStatus status;

    /*
     * Is the service being cancelled?
     */
    private volatile boolean cancelled;

    /**
     * The string names the worker thread; the status starts as UNKNOWN in memory only, and nothing
     * is written to preferences until the first setStatus.
     */
    public Audio540185_PlaylistManager() {
        super("Audio540185_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    // API methods

    /**
     * Starts this service to load the playlist from a file, whatever its age.
     *
     * @param context  the context
     * @param filename the file to load the playlist from
     * @return The StartService intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 means loadPlaylist skips its age check, so a file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540185_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored values come from storeStatus as enum
     * names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * @return "SharedPreferences name" used by this service
     */
    public static String getPrefsName() {
        // The returned string has a trailing dot, so it is not the same string passed to
        // getSharedPreferences in this class.
        return PREFS_NAME + ".";
    }

    /**
     * The field is static, so a playlist set here is seen by later service instances handling
     * ACTION_EXPAND or ACTION_SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Helper for the handler

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so age is measured from the start of loading
                // against the timestamp the loader reads from the file.
                long loadedAt = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled, the status stays LOADING and null is returned. A
                // failed loader gives ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = (loadedAt - playlistLoader.timestamp);
                    // Example: with the default max of 86,400,000 ms and a file timestamp
                    // 90,000,000 ms before loadedAt, age exceeds max and the result is STALE with
                    // a null playlist; a timestamp after loadedAt gives a negative age, also
                    // STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0L || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch returns a non-null playlist, and the caller relies on
                        // null to choose the not-loaded broadcast.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the stored status value, and the status member.
     * @param newStatus the new status of this service
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored preference are both updated, because broadcasts read the field
        // and the static checkers read preferences.
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any file work, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                // A null or empty filename skips loading and goes to ERROR_LOADING below.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loadPlaylist returns, because a cancel from onStartCommand can
                    // arrive during the load; the expander flag left by an earlier expansion
                    // counts too.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Note previous values of status not deleted
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError sends the current status, so the status must be set
                        // first, as it is here.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify activities
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before AudioService is told, so
                            // getCurrentPlaylist already returns the new playlist during that
                            // callback.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a later change to the static field does not switch
                // playlists mid-expansion; with no current playlist the request ends as
                // ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Resource ids default to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A non-empty filename and the flag are both needed; a null filename passes
                    // this test, and savePlaylist then reports it as ERROR_SAVING.
                    boolean save = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion started stops here with no resource
                    // reading.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            // The builder keeps the current playlist's id and name, and the
                            // description, shuffle and repeat modes are copied across before the
                            // tracks are added.
                            playlistExpander
                                    = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                // The four arrays are passed to addTracks in the order they were
                                // read: files, titles, descriptions, track types.
                                expandedPlaylist
                                        = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, since onStartCommand or onDestroy may cancel the
                    // builder while it works.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Note previous values of status not deleted
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is only replaced a few lines later.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static currentPlaylist holds; a null playlist or a missing
                // filename gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand() below.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported without touching the loader field.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Note previous values of status not deleted
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a later cancel targets the save; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is set before broadcasting, although the saved broadcast carries only
                    // the filename, not the status.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Note previous values of status not deleted
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Receivers match on ACTION_PLAYLIST_SAVED with the default category.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each error broadcast carries the current status name, so callers must set the failure status
     * first; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the shared static playlist, which may be null before any load or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    // Checking the stored service status:

    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so the stored status is updated before the following broadcast
     * is sent.
     */
    private void storeStatus(String statusName, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusName, statusValue.name());
                prefsEditor.commit();
            }
        }
    }

    // Intent service implementation

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler path ends in a broadcast through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled unless a save is in progress, so
        // a save is left to finish while a load is stopped.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // We get here, immediately, because startService() doesn't block like bindService()
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service after the loader and expander are flagged; onDestroy then
                // checks them again.
                stopSelf();
            }
        }
        // The cancel intent is still queued to the worker, where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
