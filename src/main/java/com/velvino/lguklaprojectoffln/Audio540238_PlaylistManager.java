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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results via local broadcasts.
 */
public class Audio540238_PlaylistManager extends IntentService {
    /** A {@code Playlist} for songs. */
    private static Playlist currentPlaylist;

    /** A loader (and saver) for the {@code currentPlaylist}. */
    private volatile Playlist.PlaylistLoader loader;

    /** An expander for the {@code currentPlaylist}. */
    private volatile Playlist.PlaylistBuilder expander;

    /** An override for when we manually cancel async tasks. */
    private volatile boolean cancelled;

    /** An object used for sending local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** The status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Default constructor.
     */
    public Audio540238_PlaylistManager () {
        super ("Audio540238_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from a file.
     *
     * @param context An application context
     * @param filename The filename
     *
     * @return An intent for loading a playlist from a file
     */
    static Intent createLoadIntent (final Context context,
                                    final String filename) {
        Intent intent;

        intent = new Intent ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.LOAD", null,
                context, Audio540238_PlaylistManager.class);
        intent.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
            filename);
        // A maximum age of 0 turns off the age check in loadPlaylist, so this load accepts a
        // playlist of any age; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);

        return intent;
    }

    /**
     * Loads a {@code Playlist} synchronously.
     *
     * @param filename The filename from which to load a playlist
     * @param maxAgeMillisecs The maximum age of the playlist up to which
     *            it is valid
     *
     * @return A playlist
     */
    private Playlist loadPlaylist (final String filename,
                                   final long maxAgeMillisecs) {
        Playlist playlist;
        long playlistAge;

        playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled from another thread.
        loader = new Playlist.PlaylistLoader ();

        if (loader != null) {
            try {
                // Holds the current time for now; the loader's timestamp is subtracted once the
                // file is open. For example, now 1,000,000 and timestamp 400,000 give an age of
                // 600,000 ms, accepted when maxAgeMillisecs is at least 600,000.
                playlistAge = System.currentTimeMillis ();

                loader.load (this, filename);

                // A cancelled loader sets no status here and returns null; the caller decides
                // what to report. A failed one sets ERROR_LOADING.
                if ((!loader.isCancelled ()) && (!loader.hasFailed ())) {
                    playlistAge -= loader.timestamp;

                    // A value of 0 or less accepts any age. Otherwise a negative age, meaning the
                    // timestamp is later than now, counts as too old.
                    if ((maxAgeMillisecs <= 0) ||
                        ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist (this);

                        setStatus (PlaylistStatus.FRESH);
                    } else {
                        // It's too old
                        setStatus (PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed ()) {
                    setStatus (PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass of IOException.
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace ();

                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /**
     * Gets the status of the {@code PlaylistManager}.
     *
     * @param context An application context
     *
     * @return The status of the {@code PlaylistManager}
     */
    static PlaylistStatus getStatus (final ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences sharedPreferences;

        status = PlaylistStatus.UNKNOWN;

        // The status is kept in private preferences so other components can read it without a
        // reference to the service. The name must match the one in saveStatus.
        sharedPreferences = context.getSharedPreferences (
            "com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager",
            Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && (sharedPreferences.contains (
                    "STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            // saveStatus writes name(), so its values read back correctly.
            status = PlaylistStatus.valueOf (sharedPreferences.getString (
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name ()));
        }

        return (status);
    }

    /**
     * Gets the prefix used for the manager's fully qualified names.
     *
     * @return The prefix
     */
    public static String getPrefix () {
        // Actions and broadcasts start with this prefix, but extra keys do not because they lack
        // the Audio540238 segment.
        return ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.");
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist A new playlist
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist.
     *
     * @param playlist A playlist to save
     * @param filename A filename
     */
    private void savePlaylist (Playlist playlist,
                               final String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast carrying that filename.
        if ((playlist != null) && (filename != null) &&
            (!"".equals (filename))) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress
            // is not marked cancelled.
            setStatus (PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader (playlist);

            if (loader != null) {
                try {
                    loader.save (this, filename);

                    setStatus (PlaylistStatus.SAVED);

                    broadcastPlaylistSaved (filename);

                    // Returns early so the error path below runs only on bad arguments or an
                    // IOException.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace ();
                }
            }
        }
        setStatus (PlaylistStatus.ERROR_SAVING);

        broadcastError (filename, null);
    }

    /**
     * Sets the status of the {@code PlaylistManager}.
     *
     * @param status A new status
     */
    private void setStatus (final PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status for its STATUS extra.
        this.status = status;

        // The status is persisted so the static getStatus, isLoading and isSaving see it from any
        // context.
        saveStatus ("STATUS", status);
    }

    /**
     * Broadcasts intents to indicate that a playlist has been saved
     * successfully.
     *
     * @param filename The filename to which the playlist was saved
     */
    private void broadcastPlaylistSaved (final String filename) {
        Intent intent;

        intent = new Intent ();

        intent.setAction ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Saves the current status in shared preferences.
     *
     * @param key The key with which to save the status
     * @param status The status to save
     */
    private void saveStatus (final String key,
                             final PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = getSharedPreferences ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager",
            Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            editor = sharedPreferences.edit ();

            if (editor != null) {
                editor.putString (key, status.name ());

                // commit writes synchronously on this worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit ();
            }
        }
    }

    /**
     * Broadcasts errors in response to various intents.
     *
     * @param filename The filename responsible for the error, or {@code null}
     * @param playlistId A playlist ID, or {@code null}
     */
    private void broadcastError (final String filename,
                                 final String playlistId) {
        Intent intent;

        intent = new Intent ();

        intent.setAction ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // Every caller sets the status before calling this, so the extra reports the reason for
        // the error.
        intent.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS",
            status.name ());

        if (filename != null) {
            intent.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                filename);
        }

        if (playlistId != null) {
            intent.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast (intent);
    }

    /**
     * Gets the {@code Playlist} that the {@code PlaylistManager} is working on.
     *
     * @return The {@code Playlist} that the {@code PlaylistManager} is
     *         working on, or {@code null}
     */
    static Playlist getCurrentPlaylist () {
        return (currentPlaylist);
    }

    /**
     * Determines whether the {@code PlaylistManager} is expanding a {@code Playlist} now.
     *
     * @param context A context
     *
     * @return {@code true} if it is expanding a {@code Playlist} now,
     *         {@code false} otherwise
     */
    static boolean isExpanding (final ContextWrapper context) {
        // This reads the persisted status, so it needs no running service instance.
        return (getStatus (context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the {@code PlaylistManager} is loading a {@code Playlist} now.
     *
     * @param context A context
     *
     * @return {@code true} if it is loading a {@code Playlist} now,
     *         {@code false} otherwise
     */
    static boolean isLoading (final ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus (context);

        return ((status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determines whether the {@code PlaylistManager} is saving a {@code Playlist} now.
     *
     * @param context A context
     *
     * @return {@code true} if it is saving a {@code Playlist} now,
     *         {@code false} otherwise
     */
    static boolean isSaving (final ContextWrapper context) {
        PlaylistStatus status;

        status = getStatus (context);

        // EXPANDING counts as saving here and as loading in isLoading; an expand with
        // SAVE_AFTER_EXPANDING ends in savePlaylist.
        return ((status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate () {
        // broadcastManager is created here; every broadcast method depends on onCreate having run.
        super.onCreate ();

        // Get a broadcast manager for sending local broadcast intents
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy () {
        // A loader that is saving is not cancelled, so destroying the service does not interrupt
        // the write.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            ((loader.isPending ()) || (loader.isRunning ()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending ()) ||
                (expander.isRunning ()))) {
            expander.cancel ();
        }

        super.onDestroy ();
    }

    /**
     * This runs on the IntentService worker thread, one intent at a time in arrival order. Because
     * of that, cancelling is done in onStartCommand, not here.
     */
    @Override
    protected void onHandleIntent (final Intent intent) {
        String action;
        Intent intentToBroadcast;
        Playlist origPlaylist = null;
        Playlist expandedPlaylist = null;
        boolean expand;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String filename, timestamp;
        Resources resources;
        long maxAgeMillisecs;

        if (intent != null) {
            action = intent.getAction ();
            if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.LOAD".equals (action)) {
                setStatus (PlaylistStatus.LOADING);

                filename = intent.getStringExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                // Default to 1 day if there is no maximum age set
                maxAgeMillisecs = intent.getLongExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without trying to load.
                if ((filename != null) && (!"".equals (filename))) {
                    origPlaylist = loadPlaylist (filename, maxAgeMillisecs);
                    // The load counts as cancelled if the cancel flag is set or if the loader or
                    // expander reports cancellation.
                    if (!cancelled && ((loader == null) || (!loader.isCancelled ()))
                            && ((expander == null) || (!expander.isCancelled ()))) {
                        // A null playlist means not found, too old, a read error, or a loader that
                        // failed or was cancelled.
                        if (origPlaylist != null) {

                            if (origPlaylist != null) {
                                intentToBroadcast = new Intent ();
                                intentToBroadcast.setAction ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);

                                // Store the current playlist
                                currentPlaylist = origPlaylist;
                                AudioService.onPlaylistLoaded (origPlaylist);

                                intentToBroadcast.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
                                intentToBroadcast.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", origPlaylist.id);

                                broadcastManager.sendBroadcast (intentToBroadcast);
                            }
                        } else {
                            intentToBroadcast = new Intent ();
                            intentToBroadcast.setAction ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
                            // The status extra is NOT_FOUND, STALE or ERROR_LOADING.
                            intentToBroadcast.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name ());
                            intentToBroadcast.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast (intentToBroadcast);
                        }
                    } else {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);

                        broadcastError (filename, null);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_LOADING);

                    broadcastError (filename, null);
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.EXPAND".equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);

                // Expanding works on the playlist left by an earlier LOAD or setCurrentPlaylist.
                // With none, the error broadcast carries neither a filename nor an id.
                origPlaylist = currentPlaylist;

                if (origPlaylist != null) {
                    // Keeps the original id for the error broadcasts below.
                    timestamp = origPlaylist.id;

                    // All four ids must name string-array resources. The default of 0 for a
                    // missing extra makes getStringArray throw Resources.NotFoundException.
                    filesResId = intent.getIntExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                        0);

                    titlesResId = intent.getIntExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                        0);

                    descriptionsResId = intent.getIntExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);

                    trackTypesResId = intent.getIntExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);

                    filename = intent.getStringExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                    // This flag means "save after expanding". A null filename still passes this
                    // test, so with the flag set savePlaylist receives null and reports
                    // ERROR_SAVING.
                    expand = !"".equals (filename);
                    expand &= intent.getBooleanExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                    // A cancel that arrived before expansion began skips the work entirely.
                    if (cancelled) {
                        expandedPlaylist = null;

                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError (null, origPlaylist.id);
                        return;
                    } else {
                        expandedPlaylist = null;

                        if (origPlaylist != null) {
                            resources = getResources ();

                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while it runs.
                                expander = new Playlist.PlaylistBuilder (origPlaylist.id,
                                        origPlaylist.name);

                                if (expander != null) {
                                    String[] files, titles, descriptions, trackTypes;

                                    files = resources.getStringArray (filesResId);
                                    titles = resources.getStringArray (titlesResId);
                                    descriptions = resources.getStringArray (descriptionsResId);
                                    trackTypes = resources.getStringArray (trackTypesResId);
                                    // The original playlist's metadata is carried over to the
                                    // expanded one.
                                    expander.url = origPlaylist.url;
                                    expander.description = origPlaylist.description;
                                    expander.imageUrl = origPlaylist.imageUrl;

                                    expandedPlaylist = expander.addTracks (files, titles, descriptions,
                                            trackTypes).build ();
                                }
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expander is reported as
                    // cancelled even if it produced a playlist.
                    if ((expander != null) && (expander.isCancelled ())) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError (null, timestamp);
                    } else if (expandedPlaylist != null) {
                        setStatus (PlaylistStatus.EXPANDED);

                        // The audio service receives the unexpanded playlist; only currentPlaylist
                        // gets the expanded one.
                        AudioService.onPlaylistExpanded (origPlaylist);

                        if (expandedPlaylist != null) {
                            intentToBroadcast = new Intent ();
                            intentToBroadcast.setAction ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);

                            // Store the current playlist
                            currentPlaylist = expandedPlaylist;

                            intentToBroadcast.putExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                            broadcastManager.sendBroadcast (intentToBroadcast);
                        }

                        // Saving comes after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (expand) {
                            savePlaylist (expandedPlaylist, filename);
                        }
                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);

                        broadcastError (null, timestamp);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);

                    broadcastError (null, null);
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.SAVE".equals (action)) {
                setStatus (PlaylistStatus.SAVING);

                // With no current playlist, or no filename, this ends in ERROR_SAVING.
                savePlaylist (currentPlaylist, intent.getStringExtra ("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME"));
            } else if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.CANCEL".equals (action)) {
                // Cancelling is handled immediately in onStartCommand.
            }
        }
    }

    /**
     * Handles cancel requests immediately.
     */
    @Override
    public int onStartCommand (final Intent intent,
                               final int flags,
                               final int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, so a CANCEL reaches
        // work already running on the worker thread.
        if ((intent != null) && ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.CANCEL".equals (
                    intent.getAction ()))) {
            // onHandleIntent reads this flag after loading and before expanding.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel ();
            }
            // Stopping the service also calls onDestroy, which cancels any pending or running
            // loader or expander again.
            stopSelf();
        }

        // CANCEL is still passed on and queued; onHandleIntent ignores it.
        return (super.onStartCommand (intent, flags, startId));
    }
}
