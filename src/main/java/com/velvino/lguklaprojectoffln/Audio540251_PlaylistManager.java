/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a playlist file, checks its age
 * against a limit and publishes it as the shared current playlist. An expand builds a new playlist
 * from the current one plus four string-array resources, and can then save it. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can query
 * progress from any Context. A cancel intent is acted on at once on the main thread, and the
 * worker checks the flags it sets after each long step.
 */
package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load, expand and save the playlist
 */

public class Audio540251_PlaylistManager extends IntentService {

    /**
     * Holds status information throughout the process of loading/saving/expanding/etc playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The currently loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * The local broadcast manager
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Used to allow the service to cancel in the middle of loading/expanding/saving
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and save so that a cancel request or onDestroy can mark the running
     * loader as cancelled.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * Holds the builder for the running expand, so that a cancel request or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expandTask;

    static final String action_load = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.action.LOAD";

    static final String action_expand = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.action.EXPAND";

    static final String action_save = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.action.SAVE";

    static final String action_cancel = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.action.CANCEL";

    static final String bcast_playlist_loaded = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String bcast_playlist_not_loaded = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String bcast_playlist_expanded = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String bcast_playlist_saved = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String bcast_error = "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.ERROR";

    public Audio540251_PlaylistManager() {
        super("Audio540251_PlaylistManager");
    }

    /**
     * These checks read the persisted status, not a live instance. If the service stops
     * mid-operation without writing a final status, they keep reporting the last one stored.
     */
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
        // Must be set before any intent is handled, because every broadcast helper uses it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load task is left alone while the status is SAVING, so destroying the service does not
        // abort a save in progress.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because onStartCommand runs at
            // once on the main thread. Intents queued for the worker would only run after the
            // current long operation had finished. The cancel intent is still passed to super and
            // queued, but onHandleIntent ignores it.
            if (action_cancel.equals(action)) {
                this.cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age is 86,400,000 ms. createLoadIntent
                // passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded during a
                    // cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist without cancellation carries whichever status
                        // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING. That status
                        // lets receivers tell why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(bcast_playlist_not_loaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //we need the current, AND the new resources so we'll fetch them both here
                //first fetch the currently loaded
                final Playlist currentPlaylist = Audio540251_PlaylistManager.currentPlaylist;
                final Playlist playlist;
                final String playlistId;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    //get the new playlist resources from the intent
                    final int files_res_id = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res_id = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // Only an empty filename turns saving off. A null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // The cancel flag is checked before any resources are read, so a cancel that
                    // has already arrived skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist == null) {
                            playlist = null;
                        } else {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before the build starts, so a cancel request
                                // can reach the builder while addTracks and build run.
                                expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (expandTask != null) {
                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] titles = resources.getStringArray(titles_res_id);
                                    String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] track_types = resources.getStringArray(track_types_res_id);
                                    expandTask.folder = currentPlaylist.folder;
                                    expandTask.folder = currentPlaylist.folder;
                                    playlist = expandTask.addTracks(files, titles, descriptions, track_types).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // The builder's own cancelled state is checked before the result, for the same
                    // reason as in the load path.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // make sure we update the running audio service's saved playlist
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // broadcastPlaylistExpanded is what replaces the static current playlist
                        // with the expanded one. Saving comes only after that broadcast, so
                        // receivers learn of the expansion first.
                        broadcastPlaylistExpanded(playlist);
                        if (save == true) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever static playlist is current; savePlaylist turns a null playlist or
                // filename into an ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME"));
            } else if (action_cancel.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id extras are added only
     * when they are non-null, so receivers must allow for either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio540251_PlaylistManager.bcast_error);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio540251_PlaylistManager.bcast_playlist_saved);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(Audio540251_PlaylistManager.bcast_playlist_expanded);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the new playlist.
            Audio540251_PlaylistManager.currentPlaylist = playlist;
            broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(Audio540251_PlaylistManager.bcast_playlist_loaded);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The order matters here too: the static field and AudioService are both updated
            // before the broadcast, so receivers see the new state.
            Audio540251_PlaylistManager.currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_load, null, context, Audio540251_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, so a file loaded through this intent
        // is never reported as STALE.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The current time is taken before the load. For example, with now at 1,000,000
                // and a file timestamp of 900,000, the elapsed time is 100,000 ms, which is under
                // the default one-day limit, so the playlist is FRESH. A timestamp later than now
                // gives a negative elapsed time, which also counts as STALE when the check is on.
                final long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // If the loader was cancelled without failing, no status is set here.
                // onHandleIntent then reports the cancellation from the loader's state.
                if (!loadTask.hasFailed() && !loadTask.isCancelled()) {
                    final long elapsedMillisecs = now - loadTask.timestamp;
                    if (maxAgeMilliseconds > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus s) {
        this.status = s;
        // Each status change goes both to the field, which feeds the broadcast extras, and to
        // preferences, which feed readStatus.
        saveStatus("STATUS", s);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true so that any early exit, whether a null playlist, a null or empty filename
        // or an IOException, ends in ERROR_SAVING and an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The loader that wraps the playlist is stored in loadTask. A cancel request can
                // therefore mark it, but onDestroy skips it while the status is SAVING.
                loadTask = new Playlist.PlaylistLoader(playlist);
                if (loadTask != null) {
                    try {
                        loadTask.save(this, filename);
                        error = false;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Returns UNKNOWN when no status has been stored yet. Every value written here comes
            // from PlaylistStatus.name, so valueOf finds a matching constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPreferencesName() {
        return "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.";
    }
}
