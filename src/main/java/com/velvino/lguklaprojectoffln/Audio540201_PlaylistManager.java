/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change is kept in a volatile
 * field and also committed to private shared preferences under "STATUS", so the static readStatus
 * helpers can report progress to other components. The playlist that was loaded or expanded is
 * kept in a static field shared across service instances, and EXPAND and SAVE work on whatever it
 * holds, so a LOAD or setLoadedPlaylist must come first. CANCEL is caught in onStartCommand on the
 * main thread, which sets a flag and cancels the loader or builder that is currently running.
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

public class Audio540201_PlaylistManager extends IntentService
{
    /**
     * Puts a max age of 0 in the intent, which loadPlaylist treats as no staleness check, so loads
     * started this way never end as STALE; without the extra, onHandleIntent would use its one-day
     * default.
     */
    static Intent createLoadIntent(final Context context, final String filename_)
    {
        final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.LOAD", null, context, Audio540201_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename_);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread. It
     * starts as UNKNOWN for each new instance, and broadcastError reports this field, not the
     * persisted value.
     */
    private volatile PlaylistStatus status;
    static Playlist getLoadedPlaylist()
    {
        return Audio540201_PlaylistManager.loadedPlaylist;
    }
    static boolean isExpanding(final ContextWrapper context)
    {
        return Audio540201_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audio540201_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Audio540201_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Set by onStartCommand on the main thread and polled by the worker between steps. Nothing in
     * this class resets it, so after a CANCEL every later check in this instance sees true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current load or save operation so that CANCEL and onDestroy can reach it from the
     * main thread; savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the latest EXPAND. A builder left over from an earlier expand still
     * counts in the LOAD cancellation check.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared by all instances and by the static accessors; written only on the worker thread, when
     * a load or expand succeeds, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Returns UNKNOWN when no status has ever been stored. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
        {
            final String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = Enum.valueOf(PlaylistStatus.class, name);
        }
        return status;
    }
    
    public static String getPrefix()
    {
        return "com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(final Playlist loadedPlaylist_)
    {
        Audio540201_PlaylistManager.loadedPlaylist = loadedPlaylist_;
    }
    
    public Audio540201_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates to run onHandleIntent.
        super("Audio540201_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. A cancelled
     * header leaves the status unchanged here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // Assigned to the field before load runs, so a CANCEL that arrives during the load can
        // mark this loader's state as cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            try
            {
                // The time is taken before the load, so age counts from the start of the request.
                // For example, with timestamp 1,000 and now 1,500 the age is 500, which passes a
                // one-day limit of 86,400,000 ms; a timestamp later than now gives a negative age
                // and therefore STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
                // then sees the cancellation and sets CANCELLED_LOADING.
                if(loader.isCancelled() || loader.hasFailed())
                {
                    if(loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long age = now - loader.timestamp;
                    // A non-positive max age disables the staleness check
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(final FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save still in progress is not
        // marked cancelled when the service is torn down; a running builder is cancelled in every
        // case.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the extras are read, so isLoadingOrExpanding returns
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 × 60 × 60 × 1000, which is one day.
                final long maxAgeMillis = intent.getLongExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and can come from the flag,
                    // the loader or a builder. Cancellation wins even if a playlist was produced.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                final Intent i = new Intent();
                                i.setAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before AudioService and receivers
                                // are notified, so getLoadedPlaylist already returns the new
                                // playlist when they react.
                                loadedPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                i.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            // The status extra tells receivers why nothing was loaded, such as
                            // NOT_FOUND or STALE.
                            final Intent i = new Intent();
                            i.setAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is copied into a local once, so later reads in this branch all
                // see the same playlist even if setLoadedPlaylist runs meanwhile.
                final Playlist playlistToExpand = loadedPlaylist;
                if(playlistToExpand != null)
                {
                    final String playlistToExpandId = playlistToExpand.id;
                    // Callers must supply all four array resource ids; these reads fall back to 0,
                    // which is then passed to getStringArray.
                    final int filesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename counts as specified; when
                    // saving after expanding is requested, savePlaylist then gets null and reports
                    // ERROR_SAVING.
                    final boolean saveFileSpecified = !"".equals(saveFilename);
                    final boolean shouldSaveExpandedPlaylist = saveFileSpecified && intent.getBooleanExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before building starts ends the expand here, without
                    // creating a builder.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else
                    {
                        if(playlistToExpand != null)
                        {
                            final Resources res = getResources();
                            if(res != null)
                            {
                                // The new playlist keeps the source's id and name, copies its
                                // author, category, description and image URL, and takes its
                                // tracks from the four resource arrays.
                                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                if(expander != null)
                                {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] types = res.getStringArray(trackTypesResId);
                                    expander.author = playlistToExpand.author;
                                    expander.category = playlistToExpand.category;
                                    expander.description = playlistToExpand.description;
                                    expander.imageUrl = playlistToExpand.imageUrl;
                                    playlist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // A CANCEL that arrives while tracks are being built marks the builder, and
                    // the expanded result is then discarded here.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expanding, and
                            // this call is made before the static field is replaced.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if(playlist != null)
                            {
                                final Intent i = new Intent();
                                i.setAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                i.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            // The save runs only after the expanded broadcast has gone out, so the
                            // status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if(shouldSaveExpandedPlaylist)
                            {
                                savePlaylist(playlist, saveFilename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpandId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever the static field holds; if no playlist is loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread when each intent arrives, before IntentService queues it, so a
     * CANCEL takes effect while another intent is still being handled. The CANCEL intent is still
     * passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise the loader field is replaced with one that wraps the playlist, so a later CANCEL
     * targets this save.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is set again here because the EXPAND path reaches this method while the
            // status is still EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch(final IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * The broadcast carries only the filename; receivers learn the result from the action.
     */
    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Keeps the field and the preferences in step. Callers that broadcast must call this first,
     * because broadcastError reads the field.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra is always included, while the filename and playlist id are added only when
     * they are non-null, so receivers must tolerate either one being absent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
