/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file through Playlist.PlaylistLoader and accepts it only if its timestamp is within an
 * age limit. EXPAND rebuilds the current playlist with tracks from four string-array resources
 * through Playlist.PlaylistBuilder. SAVE writes the current playlist to a file. Results go out as
 * local broadcasts, and each status change is also written to SharedPreferences, so the static
 * helpers can report progress from any ContextWrapper without a service instance. The playlist is
 * kept in a static field that LOAD and EXPAND replace and SAVE reads. CANCEL is intercepted in
 * onStartCommand on the main thread so that work already running sees the flag.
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

import static com.velvino.lguklaprojectoffln.PlaylistStatus.*;

public class Audio540261_PlaylistManager extends IntentService {
    /**
     * Shared by action and broadcast names, while extras use a separate prefix. Receivers can
     * match on it through getActionPrefix.
     */
    final static String ACTION_PREFIX                           = "com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.";

    /**
     * Name of the preferences file whose STATUS key mirrors the status field. Static readers such
     * as getStatus rely on this copy because they have no service instance.
     */
    final static String SHARED_PREFS = "com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager";
    final static String STATUS = "STATUS";

    final static String ACTION_LOAD				                    = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND                               = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_CANCEL			                    = ACTION_PREFIX + "action.CANCEL";
    final static String ACTION_SAVE                                 = ACTION_PREFIX + "action.SAVE";

    final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR             = ACTION_PREFIX + "broadcast.ERROR";

    final static String EXTRA_FILENAME              = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS     = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS                = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID           = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";

    final static String EXTRA_FILES_RES_ID          = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID         = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID   = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID    = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING  = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so a loaded or expanded playlist is still available after the service stops and is
     * recreated. It is written on the worker thread by LOAD and EXPAND and read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Volatile so the main thread, in onStartCommand and onDestroy, sees whichever builder or
     * loader the worker thread is using and can cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Only ever set to true, by a CANCEL intent. Nothing in this class clears it, so for the rest
     * of this instance's life a LOAD reports CANCELLED_LOADING and an EXPAND stops before
     * building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio540261_PlaylistManager() {
        super("Audio540261_PlaylistManager");
    }

    /**
     * Helper method to create the intent appropriate to load (or re-load) a playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent aimed at this service. A max age of 0 disables the age check, unlike
        // onHandleIntent's one-day default when the extra is absent.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio540261_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the playlist from a file.
     * maxAgeMillis allows you to set a maximum age beyond which the loaded
     * playlist is considered stale and ignored. Pass zero for no maximum age.
     *
     * @param filename the filename of the playlist to load
     * @param maxAgeMillis the maximum age in milliseconds of the playlist file to load
     * @return a Playlist object or null if it isn't loaded (for example, when the playlist is stale)
     */
    private
    Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // make it available so that the service can be cancelled/aborted
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null){
            try {
                // The time is taken before loading, so age is measured from the moment the load
                // started. For example, with maxAgeMillis 86400000 and a file stamped two hours
                // earlier, ageMillis is 7200000 and the playlist is FRESH. A timestamp in the
                // future gives a negative age and is treated as STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(Audio540261_PlaylistManager.this, filename);
                // The main thread may set the loader's state to CANCELLED while load runs.
                // Returning here leaves the status at LOADING, and onHandleIntent then sees the
                // cancelled loader and reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isCancelled()) {
                    // aborted
                    return null;
                }
                final long ageMillis = currentTimeMillis - playlistLoader.timestamp;
                // maxAgeMillis of zero or less accepts any age. Otherwise the age must lie in
                // 0..maxAgeMillis inclusive.
                if ((maxAgeMillis <= 0)
                 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key. The stored text always comes
     * from status.name() in saveStatus, so valueOf gets a real constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        {
            PlaylistStatus status = UNKNOWN;
            final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs != null && prefs.contains(STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
            return status;
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    final static
    void setCurrentPlaylist(final Playlist p) {
        // Lets callers install a playlist that a later EXPAND or SAVE will use, without going
        // through LOAD.
        currentPlaylist = p;
    }

    private
    void savePlaylist(final Playlist p, final String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast. The filename in that broadcast may be null.
        if (p == null
         || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader exists, so onDestroy, which skips cancelling while
        // SAVING, leaves the save to finish.
        setStatus(PlaylistStatus.SAVING);
        // set loader to save mode
        playlistLoader = new Playlist.PlaylistLoader(p);
        if (playlistLoader == null) {
            return;
        }
        try {
            // The loader was built with the playlist, so this call writes the file. A SAVED
            // broadcast is sent only after save returns without an IOException.
            playlistLoader.save(Audio540261_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private
    void setStatus(final PlaylistStatus status) {
        // Each status change updates both the in-memory field and the persisted copy, keeping the
        // static helpers in step with this instance.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private
    void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private
    void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. Because this runs on the worker thread, a static
                // getStatus call made after this returns reads the new value.
                editor.commit();
            }
        }
    }


    private
    void broadcastError(final String filename, final String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, for example ERROR_SAVING or CANCELLED_EXPANDING, so one
        // receiver can tell which operation failed. The filename and playlist id are added only
        // when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final static
    Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static
    boolean isExpanding(final ContextWrapper context) {
        // Like the two helpers below, this reads the persisted status rather than a live service,
        // so it works whether or not the service is running.
        return getStatus(context) == EXPANDING;
    }

    static
    boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static
    boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast helper uses it, and IntentService calls onCreate
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a loading loader is flagged CANCELLED. A running or
        // pending expander is cancelled in every case.
        if (status != SAVING) {
            // saving isn't cancelled by stopping the service
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isLoading())) {
                // signal to cancel playlist loading
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected
    void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always supplies
                // 0, which means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day default
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals counts as a cancel: the service flag, a cancelled
                    // loader, or an expander cancelled by an earlier EXPAND in this same instance.
                    if (cancelled
                     || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                     || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) { // might be null if stale (really not an error)
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before AudioService is told and the
                            // broadcast is sent, so receivers calling getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist came back null, so status is STALE, NOT_FOUND or
                        // ERROR_LOADING. The broadcast carries that status so receivers can tell
                        // these cases apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion starts from the current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first. Otherwise it ends with ERROR_EXPANDING
                // and no playlist id.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String playlistID = unexpandedPlaylist.id;
                    final Playlist expandedPlaylist;
                    // Each id defaults to 0 when absent. All four must name valid string-array
                    // resources, because getStringArray is called on every one.
                    final int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. For example, with the flag true and no
                    // filename, savePlaylist is called with null and reports ERROR_SAVING after
                    // the EXPANDED broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field before addTracks runs, so a
                                // CANCEL or onDestroy on the main thread can cancel it mid-build.
                                playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesArrayID);
                                    final String[] titles = resources.getStringArray(titlesArrayID);
                                    final String[] descriptions = resources.getStringArray(descriptionsArrayID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesArrayID);
                                    // The id and name go into the builder's constructor, while
                                    // shuffle and repeat modes are copied over, so the expanded
                                    // playlist keeps the original's identity and settings.
                                    playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                    playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel seen after building overrides a non-null result, and the expanded
                    // playlist is then discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is given the unexpanded playlist object, and only
                        // afterwards is currentPlaylist replaced by the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            // The optional save runs after the EXPANDED broadcast and sends its
                            // own SAVED or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever the static playlist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public
    int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation requests are handled here rather than in onHandleIntent()
        // so that a global flag is set right away
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent reaches the worker queue, so the flag
            // and the state changes reach work already in progress. The CANCEL intent is still
            // passed to super and is then ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // need to flag this now (before super.onStartCommand() is called)
                // so that onHandleIntent() can see it and act on it
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // Super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
