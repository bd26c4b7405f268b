/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in the volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from any context. The static loadedPlaylist is shared by all
 * three actions. Load fills it; expand builds a new playlist from it plus four string-array
 * resources and replaces it; save writes it to a file. Expand and save therefore need a prior
 * successful load or a call to setLoadedPlaylist. Cancel is handled in onStartCommand on the main
 * thread. It flags the current loader and builder, and the worker checks those flags after its
 * work returns.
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
 * An {@link IntentService} subclass for controlling Audio540245 playlists.<br>
 * <p/>
 * To set the active playlist, send an {@code Intent} with the
 * {@code .action.LOAD} action to this service
 * with a
 * {@code FILENAME} extra.
 * <p/>
 * To expand the loaded playlist with tracks from resource arrays,
 * send an {@code Intent} with the {@code .action.EXPAND} action to this
 * service including the
 * {@code FILES_RES_ID},
 * {@code TITLES_RES_ID},
 * {@code DESCRIPTIONS_RES_ID}, and
 * {@code TRACK_TYPES_RES_ID} extra terms.
 * Optionally, include
 * {@code FILENAME}, and set
 * {@code SAVE_AFTER_EXPANDING} to
 * {@code true} to save the expanded playlist to file.
 * <p/>
 * To save the current in-memory playlist to file, send an {@code Intent} with the
 * {@code .action.SAVE} action to this service
 * with a
 * {@code FILENAME} extra.
 * <p/>
 * To stop loading, expanding, or saving a playlist, send an {@code Intent} with the
 * {@code .action.CANCEL} action to this service.
 * <p/>
 */
public class Audio540245_PlaylistManager extends IntentService {
    /**
     * Returns the group name with a trailing dot, which is the prefix of every action and
     * broadcast name here, but not of the extras, which use the other group name.
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_GROUP_NAME + ".";
    }

    /**
     * Also used as the SharedPreferences file name, so the status survives the service being
     * stopped and can be read by the static helpers.
     */
    private static final String PLAYLIST_MANAGER_GROUP_NAME = "com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager";
    // Intent extras use a prefix without the Audio540245 part
    private static final String PLAYLIST_MANAGER_EXTRA_GROUP_NAME = "com.velvino.lguklaprojectoffln.PlaylistManager";

    /**
     * Compared by exact string in onHandleIntent and onStartCommand, so senders must use these
     * full names.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_GROUP_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_GROUP_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_GROUP_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_GROUP_NAME + ".action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED_CUSTOM = PLAYLIST_MANAGER_GROUP_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_CUSTOM = PLAYLIST_MANAGER_GROUP_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_CUSTOM = PLAYLIST_MANAGER_GROUP_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_CUSTOM = PLAYLIST_MANAGER_GROUP_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR_CUSTOM = PLAYLIST_MANAGER_GROUP_NAME + ".broadcast.ERROR";

    // Filename extra
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.FILENAME";
    // Maximum allowed age of the persisted playlist file in milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECONDS = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a load intent lacks the max-age extra; 24 * 60 * 60 * 1000 = 86400000.
     * createLoadIntent always passes 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000; // 1 day
    // Resource array resIds
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.TRACK_TYPES_RES_ID";

    //////////////////////////////////////////////////////////////////////
    // Intent extras used in {@code ACTION_EXPAND}.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.SAVE_AFTER_EXPANDING";

    //////////////////////////////////////////////////////////////////////
    // Intent broadcast extras
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.STATUS";
    /**
     * Playlist id attached to loaded, expanded and some error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_GROUP_NAME + ".extra.PLAYLIST_ID";

    /**
     * Key in the preferences file under which the status enum name is stored.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Created in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the current load or save. It is volatile because onStartCommand and
     * onDestroy run on the main thread and set its state while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set to true by a cancel intent; the worker reads it after a load and before building an
     * expanded playlist.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the current expansion, kept in a field so a cancel or onDestroy can reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status written by setStatus; broadcastError and the not-loaded broadcast send its name,
     * so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist callers in the same process.
     */
    private static Playlist loadedPlaylist;

    public Audio540245_PlaylistManager() {
        super("Audio540245_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The max age of 0 makes loadPlaylist accept a
     * file of any age.
     */
    static Intent createLoadIntent(final Context ctx, final String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio540245_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns null on stale, missing, failed, cancelled or errored loads. On cancellation the
     * status stays as the caller left it (LOADING).
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilleseconds) {
        // Stored in the field before loading starts, so a cancel arriving mid-load can mark this
        // loader cancelled.
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistFile != null) {
            try {
                // Time is taken before the load, so the time spent reading the file does not add
                // to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Check file age
                    long fileLastModifiedMs = playlistFile.timestamp;
                    // Example: with a max age of 86400000 and a file stamped two days ago, fileAge
                    // is 172800000, which exceeds the limit, so the result is STALE. A timestamp
                    // in the future gives a negative age and is also stale. A max age of 0 or less
                    // skips the check.
                    long fileAge = now - fileLastModifiedMs;
                    boolean tooOld = maxAgeMilleseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilleseconds);
                    if (tooOld) {
                        // Playlist is too old. Needs update.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // A playlist is only produced on the fresh path; every other path returns
                    // null.
                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fe) {
                // The FileNotFoundException handler must come before the IOException one, because
                // it is a subclass; this is how a missing file is reported as NOT_FOUND rather
                // than a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored values come from saveStatus as enum
     * names, so valueOf maps them back to constants.
     */
    static PlaylistStatus loadStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_GROUP_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            final String pref = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(pref);
        }
        return result;
    }

    /**
     * Lets other code supply the playlist that expand and save act on, without running a load.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio540245_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise it skips to ERROR_SAVING with
     * an error broadcast. On success it returns early after the SAVED broadcast. An IOException
     * falls through to the same error path.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while saving, so onDestroy sees the SAVING status and does not
            // cancel it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Updates the in-memory field first, then the preferences, so broadcasts and the static checks
     * agree on the value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Reads the persisted status, so it answers even when no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return loadStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, since an expansion reads resources into a new playlist.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = loadStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may save its result when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = loadStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not stop saving, even if this service is stopped
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            // Marks the loader cancelled by setting its state directly. A save in progress is left
            // to finish because of the SAVING check.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Only a pending or running builder is cancelled.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread. Intents are handled in arrival order, so a later request
        // waits for the current one.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so an empty or missing name moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the one-day default applies.
                long maxAgeInMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist result = loadPlaylist(filename, maxAgeInMsecs);

                // Check for cancellation
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the result, so a cancel flag wins even when
                    // the load returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED_CUSTOM);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before AudioService is told and before
                        // the broadcast, so receivers calling getLoadedPlaylist see the new one.
                        loadedPlaylist = result;
                        AudioService.onPlaylistLoaded(result);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status name lets receivers tell a stale file from a missing or
                    // unreadable one.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_CUSTOM);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand reads the loaded playlist's fields and the four string arrays, builds a
                // new playlist, and replaces the loaded one with it.
                Playlist result = null;
                int fileIds = 0;
                int imageIds = 0;
                int descriptionIds = 0;
                int typeIds = 0;
                String filename = null;
                boolean saveAfter = false;
                // Get list arrays.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static playlist, so a concurrent setLoadedPlaylist cannot
                // change it partway through.
                final Playlist existing = loadedPlaylist;
                String playlistId = null;
                if (existing != null) {
                    playlistId = existing.id;
                    // Any resource-id extra that is missing defaults to 0.
                    fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    imageIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expansion needs the flag and a filename that is not the
                    // empty string. A null filename still sets saveAfter, and savePlaylist then
                    // reports ERROR_SAVING.
                    saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                } else {
                    // Without a loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }


                // The cancel flag is checked before any resources are read or a builder is
                // created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existing.id);
                    return;
                } else if (existing != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the existing id and name; description, author,
                        // category and version are copied onto the builder below.
                        expander = new Playlist.PlaylistBuilder(existing.id, existing.name);
                        if (expander != null) {
                            // The four arrays are passed to addTracks in this order: urls, titles,
                            // descriptions, types.
                            final String[] urls = res.getStringArray(fileIds);
                            final String[] titles = res.getStringArray(imageIds);
                            final String[] descriudeons = res.getStringArray(descriptionIds);
                            final String[] types = res.getStringArray(typeIds);
                            final Playlist.PlaylistBuilder builder = expander;
                            builder.description = existing.description;
                            builder.author = existing.author;
                            builder.category = existing.category;
                            builder.version = existing.version;
                            result = builder.addTracks(urls, titles, descriudeons,
                                    types).build();
                        }
                    }
                }

                // Cancelled?
                if (expander != null && expander.isCancelled()) {
                    // A builder cancelled during addTracks or build is reported as a cancelled
                    // expansion even if a result was produced.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    // Expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the existing playlist from before the expansion,
                    // because loadedPlaylist is only replaced further down.
                    AudioService.onPlaylistExpanded(existing);
                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_CUSTOM);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the expanded broadcast, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(result, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently loaded; if there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here. The work is done by onStartCommand(...)
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still queued through the super call, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which checks the loader and builder
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a loadStatus call made right after sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_GROUP_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns the process-wide playlist set by a load, an expansion or setLoadedPlaylist; it is
     * null until one of these happens.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sent only after a save succeeds; it carries the filename so receivers know which file was
     * written.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED_CUSTOM);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR_CUSTOM);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
