/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences under the key "STATUS", so other components can
 * read progress through the static getStatus helpers without binding to the service. The static
 * currentPlaylist is shared state: a successful load or expand replaces it, and expand and save
 * read it. Cancel intents are caught in onStartCommand on the main thread, which raises flags and
 * stops the loader and builder that the worker checks after its blocking calls.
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

/**
 * An {@link android.app.IntentService} subclass for handling load, expand
 * and save playlist tasks in a background thread.
 */
public class Audio540206_PlaylistManager extends IntentService {
    /**
     * Serves both as the SharedPreferences file name and as the root of every action and broadcast
     * name below.
     */
    private static final String PREFERENCES_NAME = "com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager";
    private static final String ACTION_PREFIX = PREFERENCES_NAME + ".";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX, so they do not share the
     * action namespace.
     */
    private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Mirrors the last value written by setStatus; broadcastNotLoaded and broadcastError copy its
     * name into EXTRA_STATUS, so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance; an IntentService stops once its queue
     * is empty, and a later instance or a caller of getCurrentPlaylist still sees the same
     * playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader of the job in progress are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;

    public Audio540206_PlaylistManager() {
        super("Audio540206_PlaylistManager");
    }

    /**
     * Intent to start this service with action LOAD
     *
     * @return intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540206_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, which only applies when
        // maxAgeMillisecs is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Tries to read the STATUS key in the SharedPreferences
     *
     * @return the status of this service as a PlaylistStatus object or UNKNOWN
     * if the status cannot be established.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // A missing key leaves UNKNOWN; a stored string that is not a constant name makes
            // Enum.valueOf throw IllegalArgumentException.
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences
                        .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * @return boolean true if the status is EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return boolean true if the status is LOADING or EXPANDING, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return boolean true if the status is SAVING or EXPANDING, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return ACTION_PREFIX
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper sends through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load a playlist in the background and report the result
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // a positive maximum age makes older playlists stale; defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // ERROR_LOADING is set before broadcasting so the error intent carries it in
                // EXTRA_STATUS.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, so a cancel overrides whatever status
                    // loading set; a playlist that loaded FRESH is then dropped and never becomes
                    // currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder !=null && builder.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result is reported with the status loadPlaylist left behind, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        if (loaded != null) {
                            broadcastLoaded(loaded, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the current playlist in the background, broadcast
                // the result and optionally save it
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared static, so the rest of the expand works on one playlist
                // even if setCurrentPlaylist replaces it meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist expanded = null;
                    String oldPlaylistID = oldPlaylist.id;
                    // Each id defaults to 0 when its extra is absent; Resources.getStringArray
                    // throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name; a null filename passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before the builder exists ends the job here without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder keeps the old id and name, copies description,
                                // author, folder and version, and then receives tracks from the
                                // four parallel resource arrays.
                                builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    builder.description = oldPlaylist.description;
                                    builder.author = oldPlaylist.author;
                                    builder.folder = oldPlaylist.folder;
                                    builder.version = oldPlaylist.version;
                                    expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The builder may have been cancelled from onStartCommand or onDestroy during
                    // addTracks or build; that outcome wins even when build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the old playlist before broadcastExpanded
                        // replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (expanded != null) {
                            broadcastExpanded(expanded);
                        }
                        // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else { // there is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playList to the filename passed
                // Report whether it has been saved successfully or not
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist records ERROR_SAVING and
                // broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish its work
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // ask the loader to stop
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Only a builder that is still running or pending is cancelled as the service goes away.
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                // cancel the builder working in the background
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is busy; the intent still goes to super and later
            // reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                // Just leave this service as soon as possible
                cancelled = true;
                if (loader != null) {
                    // ask the loader to stop
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    // cancel the builder working in the background
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and builder
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tries to load the playlist and returns it if successful
     *
     * @return the loaded playlist, or null if it could not be loaded,
     * is stale or loading was stopped
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loaded = null;
        // Each load gets a new loader stored in the field, so a cancel always targets the current
        // job.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the result null and the status at LOADING for
                // onHandleIntent to replace.
                if (!loader.isCancelled() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // With the default 86400000 ms and a file timestamp 90000000 ms before now,
                    // age exceeds the maximum and the playlist is STALE; a timestamp after now
                    // gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) {
                        // Playlist is older than we like to play
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Tries to save a playlist.
     * Broadcasts SAVED or ERROR_SAVING accordingly
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // We do not have anything to save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist replaces the loader field; onDestroy leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status of this service and stores it in the shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Stores a status under the given key in the shared preferences
     */
    private void saveStatus(String keyName, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                // commit writes synchronously, so the stored status is visible to getStatus before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts the loaded playlist
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This is where a load result becomes currentPlaylist and AudioService is notified,
            // both before receivers get the broadcast.
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that the playlist could not be loaded, with the current status
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns why the load failed from the status name set earlier by
        // loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // An expanded playlist becomes currentPlaylist here, just before its id is broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the recently saved filename
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn only the filename; the saved playlist is the one passed to savePlaylist.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error status
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must expect either
        // extra to be absent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
