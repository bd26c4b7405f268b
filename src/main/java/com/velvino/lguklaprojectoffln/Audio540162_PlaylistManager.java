/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a playlist
 * file, expanding a draft playlist from app string-array resources, and saving the current
 * playlist. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so static helpers such as getStatus and isLoading can report progress to
 * other components without binding. Outcomes go out as local broadcasts carrying filename,
 * playlist id or status extras. A static currentPlaylist links the steps: LOAD and EXPAND replace
 * it, while EXPAND and SAVE read it. CANCEL is handled in onStartCommand on the main thread, where
 * it flags and stops the active loader or builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540162_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string is built from this prefix, which getActionPrefix exposes.
     * Extras use EXTRA_PREFIX, which lacks the "Audio540162." part, so changing either prefix
     * changes keys that senders and receivers must match.
     */
    private static final String ACTION_PREFIX = "com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager.";

    // Actions to be handled
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * onHandleIntent dispatches LOAD, SAVE and EXPAND, while CANCEL only takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Actions that will be broadcast
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process see them,
     * and each one carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.";

    // Extras to be passed along when creating the Intents related to the actions above
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A long in milliseconds. When it is absent, onHandleIntent uses 24*60*60*1000 = 86,400,000
     * (one day), and any value of zero or less accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Each of the four resource-id extras is an int string-array id read by EXPAND, and a missing
     * one defaults to 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion also needs a filename that is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Name of the private preferences file that getStatus and saveStatus share. The STATUS key
     * stores the enum constant's name.
     */
    private static final String STATUS_PREFS_NAME = "com.velvino.lguklaprojectoffln.Audio540162.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a CANCEL request and stays true for this service instance, so any later LOAD or
     * EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives service instances and is reachable through getCurrentPlaylist and
     * setCurrentPlaylist. It is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public Audio540162_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio540162_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio540162_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 makes loadPlaylist accept the file whatever its timestamp.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the staleness check
        return loadIntent;
    }

    /**
     * Returns a playlist only when the loader finishes uncancelled and the file is fresh.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves status at
     * LOADING if the loader was cancelled, which onHandleIntent then detects.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {


            try {
                // Captured before load, so the time spent reading the file does not count toward
                // the playlist's age.
                long currentMilleSecs = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled()
                        && !fileLoader.isCancelled()) {
                    long ageInMillisecs = currentMilleSecs - fileLoader.timestamp;
                    // Example: maxAge 86,400,000 and a file saved one hour ago gives age
                    // 3,600,000, which is accepted as FRESH. A timestamp in the future gives a
                    // negative age, which is STALE unless maxAge <= 0.
                    if (maxAge <= 0L || (ageInMillisecs >= 0L && ageInMillisecs <= maxAge)) {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report a missing file as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static so any Activity or other ContextWrapper can read the persisted status without the
     * service running. It returns UNKNOWN when nothing has been stored. valueOf needs a stored
     * enum name, which saveStatus always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return currentStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the draft that EXPAND builds on or the playlist that SAVE writes.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio540162_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast.
     * Otherwise status moves from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING if
     * the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in fileLoader while status is SAVING, so onDestroy leaves this loader's state
            // untouched.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Updates the field, which broadcastError reads, and the preferences, which getStatus reads,
     * so both report the same status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, newStatus.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows. A receiver calling getStatus therefore sees
                // it.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Includes the current status name so receivers can tell which step failed. Filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both isLoading and isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running loader cancelled unless a save is in progress. It also cancels the
        // builder if it is pending or running.
        if (status != PlaylistStatus.SAVING && fileLoader != null
            && (fileLoader.isRunning() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
            &&(playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so getStatus reports busy while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading. A builder left cancelled by an earlier EXPAND also
                    // turns this load into CANCELLED_LOADING.
                    if (cancelled
                        || (fileLoader != null && fileLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before AudioService is notified, so any getCurrentPlaylist
                            // call during that callback already returns the new playlist.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra gives the reason set by loadPlaylist, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a full playlist from the stored draft's metadata plus four string arrays
                // read from resources.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist draftPlaylist = Audio540162_PlaylistManager.currentPlaylist;
                if (draftPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = draftPlaylist.id;
                    // 0 is never a valid resource id and Resources.getStringArray throws
                    // NotFoundException for unknown ids, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean doSave =
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // Returns before any resources are read if a cancel has already arrived.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, draftPlaylist.id);
                        return;
                    } else if (draftPlaylist != null) {
                        Resources appResources = getResources();
                        if (appResources != null) {
                            // Stored in the field so a CANCEL arriving mid-build can reach it. Id
                            // and name come from the draft, and the remaining metadata is copied
                            // below.
                            playlistExpander = new Playlist.PlaylistBuilder(draftPlaylist.id, draftPlaylist.name);
                            if (playlistExpander != null) {
                                String[] filesArray = appResources.getStringArray(filesResId);
                                String[] titlesArray = appResources.getStringArray(titlesResId);
                                String[] descriptionsArray = appResources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = appResources.getStringArray(trackTypesResId);
                                playlistExpander.description = draftPlaylist.description;
                                playlistExpander.category = draftPlaylist.category;
                                playlistExpander.author = draftPlaylist.author;
                                playlistExpander.imageUrl = draftPlaylist.imageUrl;
                                playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during the build is reported instead of the
                    // result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(draftPlaylist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Runs after the expanded broadcast, so receivers see EXPANDED before
                            // SAVED or an error.
                            if (doSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever the static currentPlaylist holds at this moment.
                savePlaylist(Audio540162_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already in progress instead of waiting behind it. stopSelf() with no
            // start id stops the service even if requests are still queued.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent, including CANCEL, which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
