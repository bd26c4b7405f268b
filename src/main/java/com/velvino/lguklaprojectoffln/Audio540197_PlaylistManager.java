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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome by local broadcast. Every status change is also persisted, so callers can poll it
 * without a running instance.
 */
public class Audio540197_PlaylistManager extends IntentService {

    /**
     * package-private names used to scope intents sent by or to
     * this service.
     */
    static final String ACTION_PREFIX = "com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.";
    
    /**
     * Extra holding the name of a playlist file to load or save, as a String
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";     

    /**
     * maximum permitted age of a playlist file in ms before it is
     * treated as stale, as a long
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";         

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the SharedPreferences file this class uses, which
     * can be used to test the status of an ongoing load, save, or expand 
     * operation without a running instance of the service.
     */
    private static final String STATUS_PREFS_NAME  = "com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager";
    private static final String STATUS_KEY  = "STATUS";
    
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The loader used by the current load or save, kept so that it
     * can be cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept, like loader, so onStartCommand and onDestroy can cancel the running expansion from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;
    
    /**
     * Convenience instance for sending local intents.
     */
    private LocalBroadcastManager broadcastManager;
      
    
    // the playlist most recently loaded or expanded
    private static Playlist currentPlaylist;
    
    public Audio540197_PlaylistManager() {
        // The name labels the worker thread.
        super("Audio540197_PlaylistManager");
    }

    /**
     * Creates an intent that can be used to start a load.
     * @param context A context to create the intent with.
     * @param filename The name of the playlist file that is to be loaded.
     * @return the load intent
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {

        Intent intent = new Intent(
            ACTION_LOAD, 
            null, 
            context, 
            Audio540197_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        
        // 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    /**
     * Loads a playlist file, ignoring it when it is older than maxAge
     * (if maxAge is positive). Must only be used in the worker thread.
     * @param path
     * @param maxAge
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(final String path, final long maxAge) {
        Playlist result = null;
        
        // we make a new loader every time
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count towards the
                // playlist's age.
                final long timeNow = System.currentTimeMillis();
                
                loader.load(this, path);
                
                // A cancelled load leaves result null and the status unchanged, which is still
                // LOADING when called from onHandleIntent. A failed one sets ERROR_LOADING.
                if (!loader.isCancelled()  && !loader.hasFailed()) {

                    final long age = timeNow - loader.timestamp;
                    
                    // A timestamp in the future (negative age) is stale as well. Example: maxAge
                    // 86,400,000 and a file saved 25 hours ago gives age 90,000,000, so STALE.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(final FileNotFoundException fnfx) {
                // Not broadcast as an error here; onHandleIntent reports a null result with
                // BROADCAST_PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }   
        
        return result;
    }

  
    /**
     * Reads the last status saved by the service.
     * @param contextWrapper
     * @return the saved status, or UNKNOWN
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // With no stored status, the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {

            if (prefs.contains(STATUS_KEY)) {
                // The stored string must be a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other.
                result = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));    
            }
        }
        
        return result;
    }

    /**
     * Sets the playlist that is expanded or saved by later requests.
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        
        // Static, so the playlist outlives this service instance and is shared by every instance
        // in the process.
        currentPlaylist = playlist;
    }
    
    /**
     * Save the specified playlist to the specified file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null) {
            
            // A null playlist, a null or empty filename, or an IOException all fall through to
            // ERROR_SAVING below.
            if (filename != null && !"".equals(filename)) {            
                setStatus(PlaylistStatus.SAVING);

                // make a new one
                loader = new Playlist.PlaylistLoader(playlist);
                
                if (loader == null) {
                    return;
                }
                
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);  
                    
                    broadcastPlaylistSaved(filename);
                    
                    // Returning here skips the error report at the end.
                    return;
                }
                catch (final IOException iox) {
                    iox.printStackTrace();
                }
            }
        }
        
        // the error could have been almost anywhere above
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then omits the extra.
        broadcastError(filename, null);
    }
    
    /**
     * Sets the status and saves it to the shared preferences.
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        
        // Updated before persisting, so broadcastError, which reads this field, sends the same
        // value that was stored.
        this.status = status;
        
        // ensure the status can still be read even when no instance is around
        saveStatus(STATUS_KEY, this.status);
    }
    
    /**
     * Broadcasts an intent to say that a playlist has been successfully
     * saved to a file.
     * @param filename
     */
    private void broadcastPlaylistSaved(final String filename) {

        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED); 
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcast);    
    }
    
    /**
     * Stores a status under the given key in the shared preferences.
     * @param key
     * @param status
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and any later readStatus sees it.
                editor.commit();
            }
        }
    }
    /**
     * Broadcasts the current status as an error.
     * @param filename may be null
     * @param playlistID may be null
     */
    private void broadcastError(
            final String filename,
            final String playlistID) {

        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_ERROR); 
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which operation failed from the status name, e.g. CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they report the last recorded state whether or not an
     * instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        
        PlaylistStatus status = readStatus(contextWrapper);
        return
        status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        
        PlaylistStatus status = readStatus(contextWrapper);
        return
        status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created here rather than in the constructor, since the service context cannot be used
        // until onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);        
    }
    
    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                
                if (loader.isPending() || loader.isRunning()) {
                    
                    // Only a pending or running loader is marked, so a finished one keeps its
                    // final state.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * Handles the load, expand and save requests, reporting the
     * results through local broadcasts.
     *     
     * @param intent the request
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        
        // Requests are handled one after another on the single worker thread, so they never
        // overlap; a null intent is ignored.
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check, so pollers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. createLoadIntent always puts 0, which disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel that arrives after loadPlaylist returned still wins: the loaded
                    // playlist is dropped and CANCELLED_LOADING reported. cancelled stays set for
                    // the life of this instance, so later requests it handles take this branch
                    // too.
                    if (!cancelled && 
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        
                        if (playlist != null) {
                            
                            broadcastPlaylistLoaded(playlist, filename);

                            return;
                        }
                        else {
                            
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
                            // receivers why nothing was loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {

                    // An absent or empty filename is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
            if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whichever playlist was last loaded or expanded; with none,
                // ERROR_EXPANDING is reported below.
                final Playlist compact = getCurrentPlaylist();
                
                if (compact != null) {
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // Captured before expansion, so error broadcasts carry the compact playlist's
                    // ID.
                    final String playlistID = compact.id;

                    // Each resource id is required; a missing extra defaults to 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean save =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expanded = null;         
                    
                    // A cancel already received skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compact.id);                       
                        return;
                    }
                    else {
                        if (compact != null) {
                              
                            // get the resource table
                            Resources resources = getResources();
                            
                            if (resources != null) {
                                 
                                // a new instance every time, so that it can be cancelled
                                expander = new Playlist.PlaylistBuilder(compact.id, compact.name);
                                
                                if (expander != null) {
                                 
                                    // the track details come from the string array resources
                                    String[] trackFilenames = resources.getStringArray(filesResId);
                                    String[] trackTitles = resources.getStringArray(titlesResId);
                                    String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                        
                                    // Metadata is copied from the compact playlist, so the
                                    // expanded one differs only in its tracks.
                                    expander.description = compact.description;
                                    expander.created = compact.created;
                                    expander.version = compact.version;
                                    expander.category = compact.category;

                                    expanded = expander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypeStrings).build();
                                }
                            }
                        }                        
                    }

                    // Checked before expanded, so a cancel during the build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistID);
                    }
                    else  
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        AudioService.onPlaylistExpanded(compact);

                        // broadcastExpanded makes the expanded playlist current before the save
                        // runs, so a later ACTION_SAVE writes the same one.
                        broadcastExpanded(expanded);
                        
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if (ACTION_SAVE.equals(action)) {
                
                // Saves the current playlist; if none has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist expanded = getCurrentPlaylist();
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(expanded, filename);
            }
            else
            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Makes the expanded playlist the current one and broadcasts
     * its ID.
     * @param playlist
     */
    private void broadcastExpanded(final Playlist playlist) {
        
        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
        broadcastManager.sendBroadcast(broadcast);
        
    }
    
    /**
     * Makes the loaded playlist the current one and broadcasts
     * its file name and ID.
     * @param playlist
     * @param filename
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        
        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // store it here for later retrieval
        setCurrentPlaylist(playlist);
        AudioService.onPlaylistLoaded(playlist);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A cancel request is handled here rather than in the worker
     * thread, so that it can stop the running load or expansion.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            // Runs on the main thread as soon as the intent arrives, while the worker may still be
            // busy with an earlier request; this is what lets a cancel interrupt it.
            if (ACTION_CANCEL.equals(action)) {
                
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
        
        // The CANCEL intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
