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
 * An {@link IntentService} subclass for managing a playlist in the background.
 * It loads, expands and saves playlists to or from storage in a background thread.
 *
 * <p><b>IntentService</b></p>
 * <p>The service accepts commands in the form of {@link Intent}s to manage the playlist
 * in the background in a separate thread from the application's main thread.</p>
 *
 * <p>It accepts the following actions:</p>
 * <ul>
 *     <li>LOAD: intent contains the path of a serialized {@link Playlist} file to load.</li>
 *     <li>EXPAND: A {@link Playlist} to expand.  The current playlist is used.</li>
 *     <li>SAVE: A {@link Playlist} to be saved.  The current playlist is used.</li>
 *     <li>CANCEL: Cancel loading or expanding and stop the service.</li>
 * </ul>
 *
 * <p><b>Broadcasting Intents</b></p>
 * <p>When the background operation is completed - the playlist built or loaded from
 * a serialized file -  a LOCAL broadcast {@link Intent} is fired.</p>
 *
 * <p><b>Policy</b></p>
 * <p>Requests are processed one at a time in the order they arrive.</p>
 *
 */
public class Audio540173_PlaylistManager extends IntentService {
    private static final String ACTION_BASE =
            "com.velvino.lguklaprojectoffln.Audio540173.PlaylistManager";
    /**
     * Extra keys use a prefix different from the actions. Senders and receivers must use these
     * constants instead of building the keys themselves.
     */
    private static final String EXTRA_BASE = "com.velvino.lguklaprojectoffln.PlaylistManager";

    private static final String ACTION_PLAYLIST_MANAGER_BASE = ACTION_BASE + ".";
    private static final String EXTRA_PLAYLIST_MANAGER_BASE = EXTRA_BASE + ".extra.";

    private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_BASE + "action.LOAD";
    /**
     * action.EXPAND
     * Current playlist loaded.
     * Extras - EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
     *  EXTRA_TRACK_TYPES_RES_ID define the content of the expanded playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_BASE + "action.EXPAND";
    /**
     * action.SAVE
     * Current playlist expanded.
     * Extras - EXTRA_FILENAME
     */
    private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_BASE + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_MANAGER_BASE =
            ACTION_BASE + ".broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PLAYLIST_MANAGER_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PLAYLIST_MANAGER_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PLAYLIST_MANAGER_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PLAYLIST_MANAGER_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PLAYLIST_MANAGER_BASE + "ERROR";

    // - LOAD, SAVE actions expect filename as an extra.
    private static final String EXTRA_FILENAME = EXTRA_PLAYLIST_MANAGER_BASE + "FILENAME";

    // - EXPAND action expects the extra set to specify the expanded playlist content.
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PLAYLIST_MANAGER_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PLAYLIST_MANAGER_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PLAYLIST_MANAGER_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PLAYLIST_MANAGER_BASE + "TRACK_TYPES_RES_ID";

    // - Extras sent with the result broadcasts or passed with LOAD
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PLAYLIST_MANAGER_BASE + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PLAYLIST_MANAGER_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PLAYLIST_MANAGER_BASE + "STATUS";

    // Only expand and save if this value is passed along as an extra when expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PLAYLIST_MANAGER_BASE + "SAVE_AFTER_EXPANDING";

    // Default maximum age of a loaded playlist: one day.
    private static final long DYNAMIC_PLAYLIST_MAX_AGE = (long)1000 * 60 * 60 * 24;

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. Only a successful load or expand replaces it here.
     */
    private static Playlist currentPlaylist; // A loaded, expanded playlist.
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it must be volatile. Nothing here resets it. Once set, every later LOAD or EXPAND handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled; // set to true to abort in-progress tasks

    /**
     * The loader and builder are replaced by the worker thread and cancelled from the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * The prefix ends with a dot, so callers can append an action or broadcast suffix directly.
     */
    public static String getActionPrefix() { return ACTION_PLAYLIST_MANAGER_BASE; }

    /**
     * Create a command for the playlist manager to load.
     * @param context Context to use the create the intent from.
     * @param path String containing relative path (from app home) to playlist xml file.
     * @return Intent intent to process command
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio540173_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        // A max age of 0 turns the age check off, so playlists loaded through this helper are
        // never reported as STALE. The one-day default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /*
     * Load playlist on current thread.
     * @param path String containing relative path (from app home) to playlist xml file.
     * @param maxAgeMillisecs how old (in milliseconds) can playlist be for it to be used?
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Current time, used to check the age of the playlist.
                long startLoadTime = System.currentTimeMillis();
                // Loads playlist from persistent storage
                loader.load(this, path);

                // Was the task cancelled or did it fail?
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failed load sets ERROR_LOADING. A cancelled one sets no status, so status
                    // is still LOADING when the caller reacts.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                    return playlist;
                }

                // Determine if the playlist file is too old (ie: out-of-date).
                // Out-of-date playlist files are passed back as null.
                long elapsedTime = startLoadTime - loader.timestamp;
                // If max age playlist passed as zero, then age isn't checked.
                // However, if check is made, we don't allow for system clock time-warps.
                if (maxAgeMillisecs > 0 &&
                        (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }

                // Otherwise the playlist is loaded in fine - set it in the appropriate state
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);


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
     * Static Method: Helper method to retrieve previous playlist status.
     * @param contextWrapper
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and "STATUS" key that saveStatusToPrefs writes, so
        // callers outside the service can see its last state.
        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text matches no
                // PlaylistStatus name. UNKNOWN is returned only when nothing was ever stored.
                s = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    public Audio540173_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio540173_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Stops loading (unless saving) and building that are still in progress.
    @Override
    public void onDestroy() {
        // While saving, the loader holds the save started by savePlaylist and is left running.
        // Only a builder is cancelled in that case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void broadcastSaved(String path) {
        Intent playlistLoadedIntent = new Intent();

        // Build intent from this service.
        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        // LocalBroadcastManager matches a filter only if it lists every category of the intent.
        // Receivers must therefore include CATEGORY_DEFAULT.
        playlistLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, path);

        // Broadcast this intent to listeners on this bus
        this.broadcastManager.sendBroadcast(playlistLoadedIntent);

    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds the EXTRA_STATUS of broadcasts, and the persisted copy feeds
        // getStatus().
        this.status = status;
        saveStatusToPrefs("STATUS", this.status);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        // Persist the status so it can be read through getStatus().
        SharedPreferences sharedPrefs =
                getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                // commit() writes synchronously, which is acceptable because setStatus is called
                // from the worker thread.
                editor.commit();
            }
        }
    }


     private void broadcastError(String path, String playlistId) {
        Intent errorIntent = new Intent();

        // Build intent from this service.
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at broadcast time tells receivers which step failed or was cancelled.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (path != null) {
            errorIntent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast this intent to listeners on this bus
        this.broadcastManager.sendBroadcast(errorIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Convenience method to determine if playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DYNAMIC_PLAYLIST_MAX_AGE);
                // A null or empty path is rejected with ERROR_LOADING before any file access.
                if (path != null && !"".equals(path)) {
                    // Assume path is relative path from filesDir (internal path)
                    Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
                    // If cancelled, report the cancellation instead of the playlist
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                        return;
                        // Otherwise, if playlist is legitimate, broadcast loaded notice
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, path);
                        // Not cancelled but not loaded: stale, missing or failed to load.
                    } else {
                        broadcastNotLoaded(path);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistHeader = getCurrentPlaylist();
                Playlist playlist = null;
                String playlistId = null;
                if (playlistHeader != null) {
                    playlistId = playlistHeader.id;
                    // A missing id extra defaults to 0. Resources.getStringArray rejects that by
                    // throwing Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String path = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveWhenDone = (!"".equals(path)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistHeader.id);
                        return;
                    } else if (playlistHeader != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.PlaylistBuilder(playlistHeader.id, playlistHeader.name);
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] desc = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.description = playlistHeader.description;
                                builder.author = playlistHeader.author;
                                builder.category = playlistHeader.category;
                                builder.version = playlistHeader.version;
                                playlist = builder.addTracks(files, titles, desc, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build() returns, so a cancel that arrived during the build
                    // wins over the built playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the header, while broadcastExpanded makes the
                        // expanded playlist current.
                        AudioService.onPlaylistExpanded(playlistHeader);
                        broadcastExpanded(playlist);
                        // Saving happens only after EXPANDED is broadcast. The status then moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(playlist, path);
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
                    final String path = intent.getStringExtra(EXTRA_FILENAME);
                    // If no playlist has been loaded or expanded, this ends in ERROR_SAVING.
                    savePlaylist(currentPlaylist, path);
                } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String path) {
        boolean errorSaving = false;
        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING keeps onDestroy from cancelling this
            // save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(path);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            } else {
                return;
            }

        } else {
            errorSaving = true;
        }
        // Invalid arguments and write failures share one ERROR_SAVING broadcast.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /*
     * Broadcasts an intent to listeners - such as the main activity - when the
     * requested playlist has been loaded, and makes it the current playlist.
     *  @param playlist
     *  @param path
     */
    private void broadcastLoaded(Playlist playlist, String path) {
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();

            // Build intent from this service.
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The current playlist changes only when a non-null playlist is broadcast as loaded.
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, path);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast this intent to listeners on this bus
            this.broadcastManager.sendBroadcast(playlistLoadedIntent);

        }
    }

    /**
     * Sends a local broadcast intent (events occurs within the app and does not go
     * outside of it) to notify listeners that a playlist has not been loaded from
     * persistent storage.
     * @param callerPath
     */
    private void broadcastNotLoaded(String callerPath) {

        Intent playlistNotLoadedIntent = new Intent();

        // Build intent from this service.
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read STALE, NOT_FOUND or ERROR_LOADING from here.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, callerPath);

        // Broadcast this intent to listeners on this bus
        this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);

        return;
    }

    /**
     * Notifies listeners that the playlist has been expanded and makes it the
     * current playlist.
     * @param playlist

     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpandedIntent = new Intent();

            // Build intent from this service.
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast this intent to listeners on this bus
            this.broadcastManager.sendBroadcast(playlistExpandedIntent);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. This lets a
            // cancel reach a load or build that onHandleIntent is still running.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stops the service even while other intents are still queued.
                stopSelf();
            }
        }
        // The super call is what queues the intent for onHandleIntent, CANCEL included, where it
        // does nothing.
        return super.onStartCommand(intent,flags,startId);
    }
}
