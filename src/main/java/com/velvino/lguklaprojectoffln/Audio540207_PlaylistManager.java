/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader and keeps the result only if it is recent enough. An EXPAND rebuilds the
 * current playlist with extra tracks from string-array resources through Playlist.PlaylistBuilder,
 * and can save the result. A SAVE writes the current playlist to a file. The static
 * currentPlaylist is the playlist that loads and expands replace and that saves read, and every
 * status change is also written to shared preferences so the static readStatus helpers can check
 * progress from any context.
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

public class Audio540207_PlaylistManager extends IntentService {

    /**
     * Both hold the worker's current helper so the main thread can cancel it, and volatile makes
     * the worker's latest assignment visible there; loader is replaced on every load and save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; setStatus also stores it, and error and not-loaded
     * broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND
     * requests that reach its checks report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance; loads and expands replace it, expands and saves
     * read it, and the static getter and setter share it with other code.
     */
    private static Playlist currentPlaylist;


    public Audio540207_PlaylistManager() {
        super("Audio540207_PlaylistManager");
    }

    /**
     * Matches the start of every action and broadcast name used here, e.g. this prefix plus
     * "action.LOAD"; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so cancelling
        // works through the shared flag and the helpers' own state rather than through the intent
        // queue.
        if (intent != null && "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is not cancelled, so a running save is left to finish;
        // otherwise an active load or save is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms (24 × 60 × 60 × 1000, one
                // day); createLoadIntent passes 0 instead.
                long maxAge = intent.getLongExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = this.loadPlaylist(filename, maxAge);
                    // Cancellation wins even when a playlist came back: the flag, a cancelled
                    // loader or a builder cancelled during an earlier EXPAND each discard the
                    // result.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastLoadedIntent = new Intent();
                            broadcastLoadedIntent.setAction("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before AudioService is told and before
                            // PLAYLIST_LOADED is sent, so receivers that call getCurrentPlaylist
                            // find the new playlist; the status stays FRESH as loadPlaylist set
                            // it.
                            currentPlaylist = newPlaylist;
                            AudioService.onPlaylistLoaded(newPlaylist);
                            broadcastLoadedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
                            broadcastLoadedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastLoadedIntent);
                        }
                    } else {
                        Intent broadcastNotLoadedIntent = new Intent();
                        broadcastNotLoadedIntent.setAction("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING, including
                        // when the loader failed without throwing.
                        broadcastNotLoadedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastNotLoadedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastNotLoadedIntent);
                    }
                } else {
                    // A null or empty filename fails at once with ERROR_LOADING, and the error
                    // broadcast leaves FILENAME out when it is null.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist newPlaylist = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the current playlist; with none loaded the request ends with
                // ERROR_EXPANDING and an error broadcast that carries no playlist id.
                Playlist toBeExpanded = currentPlaylist;
                String savedPlaylistID = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (toBeExpanded != null) {
                    savedPlaylistID = toBeExpanded.id;
                    // Each of these must name a string-array resource; the default 0 names none,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, savedPlaylistID);
                        return;
                    } else if (toBeExpanded != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before use so a CANCEL can reach it during
                            // addTracks and build; it carries over the old playlist's id, name,
                            // author, created and description.
                            this.expander = new Playlist.PlaylistBuilder(toBeExpanded.id, toBeExpanded.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = toBeExpanded.author;
                                this.expander.created = toBeExpanded.created;
                                this.expander.description = toBeExpanded.description;
                                newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence over a playlist it may still have
                    // returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, savedPlaylistID);
                    } else if (newPlaylist != null) {
                        Intent broadcastIntent;
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist still refers to it; the replacement follows below.
                        AudioService.onPlaylistExpanded(toBeExpanded);
                        if (newPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this same worker thread after PLAYLIST_EXPANDED is sent,
                        // moving the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, savedPlaylistID);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, savedPlaylistID);
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                Playlist toBeSaved = currentPlaylist;
                String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                this.savePlaylist(toBeSaved, filename);
            } else {
                "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.CANCEL".equals(action);
            }
        }

    }

    /**
     * Returns null on cancel, failure, a stale file or an I/O error, and the status records which.
     * If the loader is cancelled without throwing, the status stays LOADING; a failure gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {

                // Taken before load, so the time spent loading does not count toward the age.
                long startLoad = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a file timestamp 3600000 ms before
                    // startLoad, age is 3600000 and the playlist is kept; a timestamp after
                    // startLoad gives a negative age and STALE.
                    long age = startLoad - this.loader.timestamp;
                    // A maxAge of zero or less accepts a playlist of any age
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
     * playlist in a new loader kept in the field, where a CANCEL can reach it, and reports
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // Set again because this is also called after an expand, when the status is EXPANDED.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the current status name; load and save errors pass a filename and expand errors pass
     * a playlist id, and each is left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is in place before
     * the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the last status any instance
     * saved, read back with valueOf from the name saveStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    /**
     * Reads the stored status rather than a running instance, so any context can ask.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both this and isSavingOrExpanding count EXPANDING as busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the currently loaded playlist.
     * @return A playlist, or null if no playlist has been loaded yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next EXPAND and SAVE will use, without sending a
        // broadcast or changing the status.
        currentPlaylist = playlist;
    }

    /**
     * Builds a LOAD intent aimed at this service with MAX_AGE 0, so the file is accepted whatever
     * its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.LOAD", null, context, Audio540207_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
