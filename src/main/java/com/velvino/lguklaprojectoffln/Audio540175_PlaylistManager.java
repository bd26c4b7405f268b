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
public class Audio540175_PlaylistManager extends IntentService {
    /**
     * Loads a playlist from a file, or saves one to a file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the current playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Written on the worker thread and read in onDestroy() on the main thread. setStatus() also
     * persists it for readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag indicating if cancellation has been requested.
     */
    private volatile boolean cancelled; // default == false

    /**
     * Used to send intents back to the main thread and other recipients.<br>
     * Initialized in {@link #onCreate()}.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist, kept in a static field.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio540175_PlaylistManager() {
        super("Audio540175_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a saved playlist of any age loads. Without
     * the extra, onHandleIntent uses a 1-day default.
     */
    static Intent createLoadIntent(Context context, String filenameExtra) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio540175_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameExtra);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return      The loaded <code>Playlist</code>, or null if loading failed or was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            // Taken before the read, so the time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled read returns null without changing the status, so the caller's LOADING
            // status remains. A failed one sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long ageMillis = now - loader.timestamp;
                // A negative age means the file's timestamp is ahead of the clock, and it counts
                // as stale too. Example: with a max age of 86,400,000 and a timestamp 90,000,000
                // ms old, the playlist is STALE and null is returned.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this handler must stay before
            // the general one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The action accepted by {@link #onHandleIntent(android.content.Intent)}.
     * @see #createLoadIntent(Context, String)
     * @see #onHandleIntent(android.content.Intent)
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * <b>Input</b>. The name of an internal storage file to load or save.
     */
    public static final String EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";

    /**
     * <b>Input</b>. (optional) The maximum age in milliseconds of the playlist read from
     * the file <code>EXTRA_FILENAME</code>. An older playlist is not loaded.
     * A value less than or equal to zero causes obsolete playlists to be loaded.<br>
     * Default value is 86,400,000 milliseconds (1 day).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID. The current playlist is set before this is
     * sent.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * <b>Output</b>. The id of the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_FILENAME and EXTRA_STATUS: NOT_FOUND, STALE or ERROR_LOADING.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Expand the current playlist.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * (Optional input) The string array resource id of the file list.
     * Defaults to 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";

    /**
     * (Optional input) The string array resource id of the titles. Defaults to 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * (Optional input) The string array resource id of the descriptions. Defaults to 0.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * (Optional input) The string array resource id of the track types. Defaults to 0.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * (Optional input) If this is true, the newly expanded playlist will be saved under the name specified by EXTRA_FILENAME --
     * after receiving the results of expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An intent <code>ACTION_BROADCAST_PLAYLIST_EXPANDED</code> provides the following
     * <b>Output</b> extra data:<br>
     * <code>EXTRA_PLAYLIST_ID</code>.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Saves the current playlist under EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Acted on in onStartCommand() on the main thread, so it takes effect while the worker is
     * busy.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Provides information about a <code>PlaylistStatus</code>
     * - if currently not valid.
     */
    public static final String ACTION_BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name(). Parse it back with PlaylistStatus.valueOf().
     */
    public static final String EXTRA_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";


    /**
     * Reads the persisted status, so callers can query it without a running service. The
     * preferences name must match saveStatus(). A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * As a method, it works inside the static final initializers above it. A static field declared
     * here would still be null when those initializers run.
     */
    public static String getPrefix() {
        return "com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.";
    }

    /**
     * The field is static so the playlist outlives each service instance, which stops once its
     * queue is empty.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio540175_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name still broadcasts an error, and the filename extra is omitted when
        // it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing, so onDestroy() leaves a write in progress alone.
        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when write() threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager", Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor ed = settings.edit();
        if (ed == null) return;

        ed.putString(statusKey, status.name());
        // commit() writes synchronously, so readStatus() sees the new value as soon as this
        // returns.
        ed.commit();
    }

    /**
     * Broadcasts read the status field, so call this before broadcastError().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, which is why callers set the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this. onCreate() runs before any intent reaches
        // onHandleIntent().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't allow cancelling while saving to file
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Cancellation is signalled before IntentService.onDestroy() quits the worker's looper.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so later LOAD or EXPAND intents handled by this instance also end
                // as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a
     * request to process. Only one Intent is processed at a time, but the processing happens
     * on a worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to the same
     * IntentService, but it will not hold up anything else. When all requests have been
     * handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before the filename check, so readers see LOADING right away.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio540175_PlaylistManager.EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(Audio540175_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L /*default = 1 day*/);

            if (filename == null || filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over a loaded playlist: the playlist is dropped and the current
            // playlist stays unchanged.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {

                if (playlist != null) {
                    final Intent i = new Intent();
                    i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers that call getCurrentPlaylist() get the
                    // new playlist.
                    setCurrentPlaylist(playlist);
                    AudioService.onPlaylistLoaded(playlist);
                    i.putExtra(Audio540175_PlaylistManager.EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }

            } else {
                // Playlist was not loaded. Send a negative result
                final Intent i = new Intent();
                i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(Audio540175_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = Audio540175_PlaylistManager.getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so error broadcasts can name the playlist being expanded.
            final String temporaryPlaylistId = playlist.id;
            // Each resource id defaults to 0, and Resources.getStringArray throws
            // NotFoundException for 0. All four ids must therefore be supplied.
            final int filesResId = intent.getIntExtra(Audio540175_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Audio540175_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Audio540175_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Audio540175_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audio540175_PlaylistManager.EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this check, and
            // savePlaylist() then reports ERROR_SAVING.
            final boolean saveIfExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);


                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) { // CAN BE NULL !
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, temporaryPlaylistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    final Intent i = new Intent();
                    i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers see the expanded playlist.
                    setCurrentPlaylist(expandedPlaylist);
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // Saving comes after the EXPANDED broadcast, and the status moves on from EXPANDED
                // to SAVING and then SAVED or ERROR_SAVING.
                if (saveIfExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, temporaryPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // A null current playlist makes savePlaylist() report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio540175_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(Audio540175_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }
}
