/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * twice: in a volatile field and in a private SharedPreferences file. Other components can then
 * poll progress through the static readStatus helpers without holding this instance. The loaded or
 * expanded playlist lives in a static field, which expand and save read, so they only have a
 * playlist after a successful load or a setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand on the main thread, which marks the running loader or builder cancelled; the
 * worker checks those marks after each step.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio540170_PlaylistManager extends IntentService {
    /**
     * The action strings select the branch taken in onHandleIntent, and the extra keys name the
     * values carried by incoming intents and by outgoing broadcasts.
     */
    private static final String
            ACTION_LOAD = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.action.CANCEL",
            EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";

    /**
     * Actions of the broadcasts sent through LocalBroadcastManager, so only receivers registered
     * in this app's process get them.
     */
    private static final String
            BROADCAST_PLAYLIST_LOADED = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.ERROR";

    /**
     * The status is stored under STATUS_KEY as the enum constant's name, in a preferences file
     * private to the app.
     */
    private static final String PREFERENCES_NAME = "com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager",
            STATUS_KEY = "STATUS";

    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue is
     * empty; load and expand replace it, and save and the static accessors read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and by each save, and read on the main thread by onStartCommand and
     * onDestroy to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each expand that finds a current playlist; onStartCommand and onDestroy call cancel
     * on it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true until this instance is
     * destroyed.
     */
    private volatile boolean cancelled;

    public Audio540170_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio540170_PlaylistManager");
    }

    /**
     * A max age of 0 tells loadPlaylist to accept a file of any age; an intent without this extra
     * gets one day instead in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540170_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the file is
     * fresh enough; otherwise returns null. Sets STALE, NOT_FOUND or ERROR_LOADING, but a cancel
     * that throws nothing leaves the caller's status in place.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel arriving on the main thread can mark
        // this loader while it is still reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus statusToSet;
            try {
                // Current time, to work out the age of the loaded file
                long before = System.currentTimeMillis();
                // FileNotFoundException is caught before the general IOException, so a missing
                // file maps to NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The clock is read before the load, so the load's own duration is not
                    // counted. For example, with before = 10000 and timestamp = 4000 the age is
                    // 6000, which is STALE when maxAgeMillis is 5000. A negative age (timestamp in
                    // the future) also counts as STALE whenever maxAgeMillis is positive.
                    long age = before - loader.timestamp;
                    // If loaded oK, check age...
                    if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Too old
                        statusToSet = PlaylistStatus.STALE;
                        setStatus(statusToSet);
                    }
                } else if (loader.hasFailed()) {
                    statusToSet = PlaylistStatus.ERROR_LOADING;
                    setStatus(statusToSet);
                }
            } catch (FileNotFoundException e) {
                statusToSet = PlaylistStatus.NOT_FOUND;
                setStatus(statusToSet);
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
                setStatus(statusToSet);
            }
        }
        // Null for every outcome except FRESH.
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        // Initialise returned value
        status = PlaylistStatus.UNKNOWN;
        // Get shared preferences file
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key or missing file gives UNKNOWN. A stored name that matches no enum constant
        // makes valueOf throw IllegalArgumentException.
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            // Get string for status
            String statusAsString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // Convert string to enum
            status = PlaylistStatus.valueOf(statusAsString);
        }
        return status;
    }

    /**
     * Get the shared preferences file name followed by a dot
     * @return name
     */
    public static String getPreferencesName() {
        // Returns the preferences file name with a trailing dot, for example for use as a key
        // prefix.
        return (PREFERENCES_NAME + ".");
    }

    /**
     * Lets other code supply the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        boolean oK = false;
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            error = true;
        }
        if (!error) {
            // Save status before attempting to save it to file!
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this saving loader, so a cancel during the write marks
            // this one; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    oK = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An IOException leaves oK false. setStatus runs before each broadcast because
        // broadcastError reads the status field for its EXTRA_STATUS value.
        if (oK) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcast extras and the onDestroy check, while the preference feeds the
     * static readers, so both must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * The broadcast carries only the file name; it has no status or playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step runs; its
     * boolean result is ignored.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        // Get shared preferences file
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get edit handle
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Write the string corresponding to the enum status
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always set from the current field. The file name and playlist id are added
     * only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns whatever load, expand or setCurrentPlaylist last stored, or null if none has run in
     * this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the other status checks, this uses the persisted value, which keeps the last status
     * written until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expand is in progress, judged by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expand is in progress, judged by the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and the lifecycle runs onCreate before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched so the write can finish. Otherwise a pending
        // or running load is marked cancelled through its state field.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // Cancel any loading of the loader
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, fileName, playlistId = null;
        long maxAgeMillis;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Playlist myPlaylist = null, expandedPlaylist = null;
        Intent broadcastIntent = null;
        boolean saveAfterExpanding;
        Resources res;
        String[] filenames, titles, descriptions, trackTypes;
        PlaylistStatus statusToSet;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so pollers see activity
                // even when the request fails at once.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
                // meaning any age.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((fileName == null) || "".equals(fileName)) {
                    statusToSet = PlaylistStatus.ERROR_LOADING;
                    setStatus(statusToSet);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even if
                    // loadPlaylist returned a playlist, and it overwrites the status loadPlaylist
                    // set.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        statusToSet = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(statusToSet);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set current playlist
                            currentPlaylist = playlist;
                            // The static field is set before AudioService is told and before the
                            // broadcast, so anything reacting can read it through
                            // getCurrentPlaylist. The status stays FRESH.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted even when there is no current playlist, and is then
                // replaced by ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Keep the id in case we can't load the expanded playlist for some reason
                if ((myPlaylist = currentPlaylist) != null) {
                    // The id is kept so error broadcasts can still name the playlist when no
                    // expanded one is built.
                    playlistId = myPlaylist.id;
                    // These extras must name string-array resources; any that are absent default
                    // to 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The service-wide cancel flag is checked only here. After the build,
                    // cancellation is read from the builder itself.
                    if (cancelled) {
                        statusToSet = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(statusToSet);
                        broadcastError(null, myPlaylist.id);
                        return;
                    } else if ((myPlaylist != null) && ((res = getResources()) != null)) {
                        // Stored in the field before building so a cancel on the main thread can
                        // reach it mid-build. It keeps the original id and name.
                        expander = new Playlist.PlaylistBuilder(myPlaylist.id, myPlaylist.name);
                        if (expander != null) {
                            filenames = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // Copy playlist details to the expander
                            expander.description = myPlaylist.description;
                            expander.category = myPlaylist.category;
                            expander.language = myPlaylist.language;
                            expander.imageUrl = myPlaylist.imageUrl;
                            // Add the tracks and build the expanded playlist
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Builder cancellation takes precedence over a built result, and the static
                    // playlist is then left unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        statusToSet = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus (statusToSet);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        statusToSet = PlaylistStatus.EXPANDED;
                        setStatus (statusToSet);
                        // AudioService receives the playlist as it was before expansion, and it is
                        // called before the static field is replaced.
                        AudioService.onPlaylistExpanded(myPlaylist);
                        if (expandedPlaylist != null) {
                            // Prepare intent to receive message broadcast
                            broadcastIntent = new Intent ();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save?
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. It moves the status on through
                            // SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        statusToSet = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(statusToSet);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded or set, so the error broadcast carries
                    // only the status.
                    statusToSet = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(statusToSet);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on here on the main thread, because onHandleIntent would only see it
        // after the running request finishes. stopSelf then leads to onDestroy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The parent queues every intent for onHandleIntent, including the cancel intent, which
        // does nothing when handled.
        return super.onStartCommand(intent, flags, startId);
    }
}
