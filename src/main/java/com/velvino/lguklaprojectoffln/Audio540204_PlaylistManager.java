/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and announces their results through local broadcasts. Each step records a PlaylistStatus both in
 * a field and in shared preferences, so other components can query it through readStatus and its
 * helpers. A load reads a file through Playlist.PlaylistLoader, checks its age, stores the result
 * in the static current playlist and notifies AudioService. An expand builds a new playlist from
 * four string-array resources with Playlist.PlaylistBuilder and needs a playlist already loaded;
 * it can then save it. A cancel is taken on the main thread in onStartCommand, which flags the
 * worker and cancels the active loader or builder.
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

public class Audio540204_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds only the status key; readStatus and saveStatus both open
     * it by this name, so a static caller sees what the running service last wrote.
     */
    private static final String PREFS_NAME =
        "com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager";
    private static final String ACTION_PREFIX = 
        "com.velvino.lguklaprojectoffln.Audio540204.PlaylistManager.";
    /**
     * Every action and broadcast name below is built on this prefix, so callers can match or
     * filter on it.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, separate from ACTION_PREFIX; senders and receivers must use
     * these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Preference key under which the current status is stored.
    private static final String STATUS = "STATUS";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
        
    /**
     * Set in onCreate before any intent is handled; every broadcast goes through it, so results
     * reach only receivers registered in this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and read from the main thread by onStartCommand and
     * onDestroy to cancel whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set by an expand and kept afterwards; cancel requests and the load result check both consult
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives a single service instance; a successful load or expand
     * replaces it, while expand and save read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Set only by a cancel intent in onStartCommand; load and expand check it before reporting
     * success.
     */
    private volatile boolean cancelled;
    

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio540204_PlaylistManager() {
        super("Audio540204_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and the status then says which.
     * If the loader reports a cancel without throwing, the status is left as the caller set it;
     * an error gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                
                playlistFile.load(this, filename);
                
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A max age of 0 or less turns the check off, as createLoadIntent requests.
                    // With the one-day default, a file stamped 90,000,000 ms ago gives an age
                    // above 86,400,000, so it is STALE and null is returned. A timestamp in the
                    // future gives a negative age, which is also stale.
                    if (maxAgeMilliSecs > 0 && 
                        (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);                    
                    }
                    else {
                        // The playlist is built only for a fresh file, so a stale file is never
                        // parsed into a Playlist.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);                    
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns right after the saved broadcast on success. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
     * the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field lets onStartCommand and onDestroy reach this save
            // loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            
            if (playlistFile == null) {
                return;
            }
            
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Passes a max age of 0, so loadPlaylist skips the age check and a load from this intent is
     * never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540204_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Both copies are needed: the field feeds EXTRA_STATUS in broadcasts, and the preference
     * serves the static query helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
    
    private void                broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }        

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = 
                    PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call made right after setStatus sees the new
     * value.
     */
    private void                saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void                broadcastError(
        String filename, String playlistId)
    {
        final Intent intent = new Intent();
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
     * These helpers read the persisted status, so they report the last stored value even when the
     * service is not running.
     */
    static boolean              isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean              isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING);
    }
               
    static boolean              isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void                 onCreate() {
        super.onCreate();
        // IntentService delivers intents only after onCreate, so every broadcast can rely on this
        // manager being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void                 onDestroy() {
        // A load still in progress is marked cancelled when the service is destroyed, unless the
        // status is SAVING, so a save running at that moment is not marked cancelled.
        if (
            (status != PlaylistStatus.SAVING) && 
            (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isLoading())
        ) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled only while it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so load, expand and save never
        // overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the max-age extra the one-day default applies, unlike intents from
                // createLoadIntent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // A cancel is reported ahead of any result, whether it came through the flag,
                    // the loader's own state or the builder's state.
                    if (cancelled || (
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        final Intent notfoundIntent = new Intent();
                        notfoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notfoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notfoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notfoundIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notfoundIntent);
                    }
                    else {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before AudioService is notified and the broadcast
                        // is sent, so anything that calls getCurrentPlaylist in response already
                        // gets the new one; the status stays FRESH.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {        
                    // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // An expand needs a current playlist, from an earlier successful load or from
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING.
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids must be sent. A missing one defaults to 0, which is
                    // not a valid resource id, so getStringArray would throw.
                    final int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the extra is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = (
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // A cancel that arrives before the build starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before the build, so a cancel
                            // from the main thread can reach it while tracks are added.
                            expander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] mp3FilenamesArray =
                                    resources.getStringArray(filesResId);
                                final String[] titlesArray =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptionsArray =
                                    resources.getStringArray(descsResId);
                                final String[] typesArray =
                                    resources.getStringArray(typesResId);

                                // Metadata is copied from the current playlist because the builder
                                // takes only the id and name.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.language = playlist.language;
                                expandedPlaylist = expander.addTracks(mp3FilenamesArray, titlesArray, descriptionsArray, typesArray).build();
                            }                                
                        }
                    }                                
                    
                    // A cancel seen after the build wins over a built result, and the expanded
                    // playlist is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist from before expansion; currentPlaylist is
                        // replaced only a few lines below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(
                                EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {        
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {        
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends in
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // not used; using onStartCommand
                // instead
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
