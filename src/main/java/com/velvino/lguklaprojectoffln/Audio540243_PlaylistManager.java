/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a playlist
 * file, expanding the loaded playlist with tracks from string-array resources, and saving it to a
 * file. The action of each incoming Intent picks a branch in onHandleIntent, and each branch
 * reports back through local broadcasts that carry filename, status name and playlist id extras.
 * The current step is kept in a volatile field and also written to private SharedPreferences, so
 * static helpers such as getStatus and isLoadingOrExpanding can read it from any ContextWrapper
 * without a service instance. Load and expand store their result in a static field, and save and
 * expand read from it. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the running loader or builder.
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

public class Audio540243_PlaylistManager extends IntentService {
    /**
     * Common leading part of every ACTION_ and BROADCAST_ string below, and the value
     * getActionPrefix returns.
     */
    private static final String ACTION_PREFIX =
        "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.";
    static final String ACTION_EXPAND = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * These keys are used both on request intents and on outgoing broadcasts; EXTRA_STATUS always
     * holds the name() of a PlaylistStatus.
     */
    static final String EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Maximum allowed age of a saved playlist file, in milliseconds. A value of zero or less turns
     * the age check off in loadPlaylistFile.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource ids of the string arrays used to expand the playlist
    static final String EXTRA_FILES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when the filename extra is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the private preferences file, shared by the instance methods and the static status
     * readers. STATUS_KEY holds the enum name.
     */
    private static final String STATUS_SHARED_PREFS_KEY = "com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single intent or service instance within the process. Written by a
     * successful load, a successful expand and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or write them on the main thread. cancelled is never reset, so once it is set, later
     * load and expand intents on this instance end as cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    /**
     * Holds the most recently created loader or builder so the cancel paths can reach work that is
     * still in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    private LocalBroadcastManager localBroadcastManager;
        
    public Audio540243_PlaylistManager() {
        super("Audio540243_PlaylistManager");
    }

    /**
     * The max age is set to 0, so a load started from this intent skips the freshness check and
     * treats any file it reads as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retVal = new Intent(ACTION_LOAD, null, context, Audio540243_PlaylistManager.class);
        retVal.putExtra(EXTRA_FILENAME, filename);
        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retVal;
    }
    
    /**
     * Returns a playlist only when the file loads and passes the age check, and sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING along the way. On cancellation it returns null and leaves the
     * status unchanged. Example: with maxAgeMillis 86400000 and a file timestamp two days old, age
     * is 172800000, which exceeds the limit, so the status becomes STALE and the method returns
     * null.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist retVal = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isCancelled()) {
                    // Cancelled
                    return null;
                }
                boolean fresh = true;
                if (maxAgeMillis > 0L) {
                    long age = now - loader.timestamp;
                    // A negative age, meaning the timestamp lies after now, also counts as stale.
                    fresh = !(age < 0L || age > maxAgeMillis);
                }
                if (fresh) {
                    retVal = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                retVal = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }
    
    /**
     * Reports UNKNOWN when nothing has been stored yet. valueOf throws for a string that is not a
     * constant name; in this class only setStatus writes this key, and it always uses name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                STATUS_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retVal;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * the loader. Otherwise the playlist is wrapped in a new loader stored in the shared field,
     * and an IOException falls through to the same error path as the failed checks.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a static status check made
                // right after this call sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * The current status name tells receivers which failure happened; the filename and id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * These checks read the stored value, so they report the last status setStatus wrote, not
     * whether a service instance is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING ? true : false);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, which onCreate guarantees because it runs before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding process
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the extra is absent. createLoadIntent
                // always sets 0, which disables the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
                    // Checked after the load returns, so a cancel that arrives during loading is
                    // caught here even though loadPlaylistFile returned null without setting a
                    // status.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On success the status stays FRESH, as set in loadPlaylistFile. The playlist
                    // is stored statically and handed to AudioService before the broadcast goes
                    // out.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio540243_PlaylistManager.loadedPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // Here the playlist is null and nothing was cancelled, so the status left by
                    // loadPlaylistFile (such as STALE, NOT_FOUND or ERROR_LOADING) is sent so
                    // receivers know why.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the static field, so a setLoadedPlaylist call during
                // expansion does not change the playlist being expanded.
                Playlist tempPlaylist = loadedPlaylist;
                if (tempPlaylist != null) {
                    String oldPlaylistId = tempPlaylist.id;
                    String[] pathIds = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // All four resource ids are needed; a missing extra reads as 0, and
                    // getStringArray rejects 0 with Resources.NotFoundException.
                    final int pathIdsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, since "".equals(null) is false. Saving can
                    // then be requested, and savePlaylist reports ERROR_SAVING for the null name.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    Playlist playlist = null;
                    // This check runs before the builder is created, so a cancel that arrives
                    // later is caught only by the isCancelled check after the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    } else if (tempPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the old id and name, copies the metadata
                            // fields, and receives the four resource arrays in a single addTracks
                            // call before build.
                            expander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.name);
                            if (expander != null) {
                                pathIds = res.getStringArray(pathIdsResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = tempPlaylist.description;
                                expander.url = tempPlaylist.url;
                                expander.author = tempPlaylist.author;
                                expander.imageUrl = tempPlaylist.imageUrl;
                                playlist = expander.addTracks(pathIds, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Catches a cancel made through expander.cancel() while tracks were being
                    // added or built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, and the
                        // static field is then replaced with the newly built one before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(tempPlaylist);
                        
                        if (playlist != null) {
                            // Notify listeners that the playlist has been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio540243_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs in the same intent after the EXPANDED broadcast, so the
                        // status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                // No playlist has been loaded, so the error carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last load or expand stored; if none has been stored,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread for every start request, before super queues the intent for the
     * worker thread. This is why a cancel can reach the loader or builder while another intent is
     * still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
