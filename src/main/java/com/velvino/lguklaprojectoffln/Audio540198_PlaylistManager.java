/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports outcomes as local broadcasts carrying a status name, filename or playlist id. Each
 * step writes its PlaylistStatus both to a volatile field and to a private SharedPreferences file,
 * so the static status queries can read progress from any Context, whether or not the service is
 * running. A loaded or expanded playlist is kept in a static field shared with other classes and
 * passed to AudioService. A cancel request is handled on the main thread in onStartCommand, which
 * flags the running loader or expander so the worker's checks after each step report a CANCELLED
 * status instead of a result.
 */
package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio540198_PlaylistManager extends IntentService {

    /**
     * Shared root for action names, broadcast names and, without its final dot, the preferences
     * file name; changing it renames all of these, and a status persisted under the old file is no
     * longer found.
     */
    private static final String ACTION_PREFIX = "com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.";

    /**
     * Drops the trailing dot, giving
     * "com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager" as the preferences file
     * name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX
            .substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Key under which setStatus persists the enum constant's name; getStatus maps it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";

    // Extras use a prefix that differs from the one used by actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process see them; each intent also carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Special internal action for cancelling the processing of an action.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The extras below belong to the load request; EXTRA_STATUS and EXTRA_PLAYLIST_ID are also put
     * on the outgoing broadcasts.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Resource ids of the four string arrays read in the expand step; an absent extra defaults to
     * 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Save request; it writes the current static playlist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * A reference to the currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * We initialise the status at this value; will get resolved to a proper
     * status eventually.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, so it is ready before any intent reaches the worker thread.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can cancel
     * it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Holds the builder of the most recent expand so it can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Reads the persisted status rather than an instance field, so it works without a running
     * service; the last stored status stays in effect after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent built
     * without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio540198_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that a later expand or save reads; it neither notifies AudioService
     * nor broadcasts.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio540198_PlaylistManager() {
        super("Audio540198_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, while a pending or running load is marked CANCELLED
        // directly through its state field.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still inside a long load or expand; the cancel intent is still queued
        // afterwards, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // An empty or absent filename fails at once with ERROR_LOADING, before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

            // Checked after loading because cancellation arrives asynchronously; a cancel
            // overrides whatever status loadPlaylist set, so an error broadcast is sent instead of
            // LOADED or NOT_LOADED.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                    || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The broadcast status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent iban = new Intent();
                iban.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                iban.addCategory(Intent.CATEGORY_DEFAULT);
                iban.putExtra(EXTRA_STATUS, status.name());
                iban.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(iban);
            } else {
                broadcastPlaylistLoaded(playlist, filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist, so a load or setCurrentPlaylist
            // must come first; otherwise ERROR_EXPANDING is reported without a playlist id.
            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            final int filesResourceId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResourceId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResourceId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResourceId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // True only when the caller asked for a save and the filename is not empty; a null
            // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The new builder copies id, name and metadata from the current playlist and
                    // takes its tracks from the four resource arrays; build() yields the expanded
                    // playlist, which becomes currentPlaylist only in broadcastPlaylistExpanded.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        playlistExpander.author = playlist.author;
                        playlistExpander.language = playlist.language;
                        playlistExpander.category = playlist.category;
                        playlistExpander.description = playlist.description;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked first, so a build that finished after a cancel still reports
            // CANCELLED_EXPANDING and its result is discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first and then
                // SAVED or an ERROR_SAVING error for the same filename.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when the request is handled, not when it was
            // sent.
            Playlist playlistToSave = currentPlaylist;
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist loaded = null;

        // Stored in the field before loading so a cancel on the main thread can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return loaded;
        }

        try {
            long startTimeMilliSeconds = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Returns null; a failed header read sets ERROR_LOADING, a cancelled one leaves the
            // status to the caller.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loaded;
            }

            // Age is measured from when the load began: a start at 100000 ms and a file timestamp
            // of 40000 ms give 60000 ms, within a one-day limit, so the result is FRESH; a
            // timestamp later than the start gives a negative age, which counts as STALE unless
            // the limit is 0 or less.
            long ageMilliseconds = startTimeMilliSeconds - playlistLoader.timestamp;

            if (maxAgeMilliseconds <= 0 || ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds) {
                loaded = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                // getPlaylist is not called for a stale file, so the caller gets null and
                // broadcasts NOT_LOADED with status STALE.
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the general one for NOT_FOUND to be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /**
     * Shared by the save path and the expand-then-save path; it sets its own statuses and sends
     * either a SAVED broadcast or an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is built around the playlist and used here as the writer; keeping it in the
        // field lets onStartCommand cancel it, while onDestroy skips it during SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the persisted
     * copy read by getStatus stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }

        Intent iloaded = new Intent();
        iloaded.setAction(BROADCAST_PLAYLIST_LOADED);
        iloaded.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before AudioService and the receivers are told, so anything they read through
        // getCurrentPlaylist already sees the new playlist.
        currentPlaylist = playlist;
        AudioService.onPlaylistLoaded(playlist);

        iloaded.putExtra(EXTRA_FILENAME, filename);
        iloaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(iloaded);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }

        Intent iexpanded = new Intent();
        iexpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        iexpanded.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist replaces the current one before the broadcast goes out, for the
        // same reason as in broadcastPlaylistLoaded.
        currentPlaylist = playlist;

        iexpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(iexpanded);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent isaved = new Intent();
        isaved.setAction(BROADCAST_PLAYLIST_SAVED);
        isaved.addCategory(Intent.CATEGORY_DEFAULT);
        isaved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(isaved);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent ierror = new Intent();
        ierror.setAction(BROADCAST_ERROR);
        ierror.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name comes from the field, so setStatus must be called before this method for
        // the broadcast to report the right cause.
        ierror.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            ierror.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            ierror.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(ierror);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before the next broadcast is sent.
                editor.commit();
            }
        }
    }
}
