/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus twice: in the
 * volatile status field and in private SharedPreferences under "STATUS", which lets the static
 * helpers such as readStatus and isLoadingOrExpanding report progress to other components. LOAD
 * reads a file through Playlist.PlaylistLoader, checks its age, keeps the result in the static
 * lastPlaylist and notifies AudioService. EXPAND rebuilds lastPlaylist with tracks from resource
 * string arrays and can save it afterwards, and SAVE writes lastPlaylist to a file. A CANCEL
 * intent is handled in onStartCommand on the main thread, so it can flag the loader or builder
 * that the worker thread is running.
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

public class Audio540199_PlaylistManager extends IntentService
{
    public Audio540199_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super("Audio540199_PlaylistManager");
    }
    /**
     * Set in onCreate. Every broadcast goes through it, so only receivers in this app's process
     * see them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Volatile because these are accessed in the IntentService thread and in the onDestroy method
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder used by EXPAND. It is kept in a field so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // Volatile because this is accessed in the IntentService thread and in the onStartCommand method
    private volatile boolean cancelRequested;

    /**
     * Holds the last value given to setStatus. It is read as the reason when building error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. It is the input for EXPAND and SAVE and is
     * replaced by each successful LOAD or EXPAND.
     */
    private static Playlist lastPlaylist;

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, whereas a LOAD intent without this extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(
                "com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.LOAD",
                null,
                context,
                Audio540199_PlaylistManager.class);

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",playlistFilename);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No limit on age
        return intent;
    }

    /**
     * commit() writes the preferences before returning, so readStatus called after this sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sends the current status name as the reason for the error. The filename and id extras are
     * added only when they are non-null, so receivers must cope with either one being absent.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", status.name());
        if(playlistFilename != null){intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", playlistFilename);}
        if(playlistId != null){intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String playlistFilename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the read is cancelled or failed, when the playlist is stale, when the file
     * is missing, or on an IO error. On cancel the status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        Playlist populatedPlaylist = null;

        // Get the current time in milliseconds
        long currentTimeMillis;

        // The loader is stored in the field before loading starts, so a CANCEL arriving during
        // load() can set its state.
        loader = new Playlist.PlaylistLoader();
        if(loader == null)
        {
            return populatedPlaylist;
        }

        try
        {
            // Get the current time in milliseconds
            currentTimeMillis = System.currentTimeMillis();

            // The current time is taken before load() runs, so the time spent reading the file
            // does not count toward the playlist's age.
            loader.load(this, playlistFilename);

            // A cancelled load that did not fail returns null and leaves the status at LOADING;
            // onHandleIntent then sees loader.isCancelled() and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return populatedPlaylist;
            }

            // Check playlist age

            // Get the playlist age in milliseconds
            long playlistAgeMillis = currentTimeMillis - loader.timestamp;

            // If the playlist is too old, mark it as stale and return nothing
            if ((maxAgeMillisecs > 0) && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillisecs))
            {
                // Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms old
                // gives an age above the limit, so the playlist is STALE. A timestamp in the
                // future gives a negative age and is also STALE, and maxAgeMillisecs of 0 skips
                // this check entirely.
                setStatus(PlaylistStatus.STALE);
                return populatedPlaylist;
            }

            // Build and return the playlist
            populatedPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch(FileNotFoundException fnfe)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for a
            // missing file to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return populatedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, such as a SAVE sent before any LOAD, or a null or empty filename, ends
        // in ERROR_SAVING, and the error broadcast may carry no filename.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any earlier loader in the field with one wrapping the playlist. While
            // the status is SAVING, onDestroy leaves this loader alone, so a save in progress is
            // not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void saveStatus(String statusKey, PlaylistStatus status)
    {
        SharedPreferences preferences;
        // Uses the same preferences file that readStatus reads, so the two must keep the name in
        // step.
        preferences = getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager",Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. Because the value comes from preferences, it
     * reflects the last write even from an earlier run of the service. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences;
        preferences = context.getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager",Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * This is the prefix of this class's action and broadcast strings. The extra keys begin with a
     * different prefix that lacks "Audio540199".
     */
    public static String getPrefix()
    {
        return "com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.";
    }

    /**
     * Answers from the stored status, not from the running service, so any component holding a
     * ContextWrapper can call it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast method uses this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as an intent arrives, even while
        // onHandleIntent is still busy with an earlier one. That is why cancellation is done here
        // rather than in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelRequested = true;
                if(loader != null)
                {
                    // Marks the loader as cancelled by setting its state field directly, which
                    // onHandleIntent and loadPlaylist later read through isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or builder that is
                // still pending or running.
                stopSelf();
            }


        }
        // Every intent, CANCEL included, is passed on so that the worker thread handles it in the
        // order it arrived; CANCEL does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is cancelled only when no save is in progress.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.LOAD".equals(action))
            {
                // Written before the filename is checked, so a failed request still passes through
                // LOADING before reaching ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                // Falls back to 86,400,000 ms, which is one day, when the intent has no max-age
                // extra.
                long playlistMaxAgeMillisecs = intent.getLongExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",86400L * 1000L);
                if(playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist playlist         = loadPlaylist(playlistFilename, playlistMaxAgeMillisecs);

                // Any of three cancel signals counts, including the expander field, which may
                // still hold the builder from an earlier EXPAND handled by this instance.
                if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // lastPlaylist is stored before AudioService is notified and the broadcast
                        // is sent, so code reacting to either can read it through getLastPlaylist.
                        lastPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);

                        loadedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", playlistFilename);
                        loadedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // Reached when loadPlaylist returned null without a cancel, so status holds
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }


            }
            else if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Resources resources;
                Playlist expandedPlaylist;

                // EXPAND needs an earlier successful LOAD or a call to setLastPlaylist; without
                // one it reports ERROR_EXPANDING without a playlist id.
                if (lastPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                playlistId = lastPlaylist.id;
                expandedPlaylist = null;
                // All four resource ids default to 0; getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesArrayResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayResId = intent.getIntExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFilename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                // Saving needs the flag set and a filename that is not empty. A missing, null
                // filename still passes this test and then ends in ERROR_SAVING inside
                // savePlaylist.
                boolean saveExpandedPlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (lastPlaylist != null)
                {
                    resources = this.getResources();
                    if (resources != null) {

                        // The builder keeps lastPlaylist's id and name and copies its description,
                        // author and source; the tracks come from the four resource arrays.
                        expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                            expander.description = lastPlaylist.description;
                            expander.author = lastPlaylist.author;
                            expander.source = lastPlaylist.source;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel from onStartCommand that reached the builder while addTracks or
                // build was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion, since lastPlaylist
                    // is replaced by expandedPlaylist only further down.
                    AudioService.onPlaylistExpanded(lastPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        lastPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (saveExpandedPlaylist)
                    {
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                }
                else
                {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever lastPlaylist currently holds, whether it came from the last LOAD,
                // EXPAND or setLastPlaylist.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
                savePlaylist(lastPlaylist, playlistFilename);
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540199.PlaylistManager.action.CANCEL".equals(action))
            {
                // Do nothing
            }

        }
    }
}
