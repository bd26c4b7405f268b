/*
 * An IntentService that runs playlist jobs one at a time on its worker thread: loading a playlist
 * from a file with an age check, expanding the current playlist into tracks built from four
 * string-array resources, and saving it to a file. Each job records its progress as a
 * PlaylistStatus, both in a field and in SharedPreferences, so other components can poll it
 * through the static getStatus helpers. Each outcome is reported with a local broadcast. The
 * static currentPlaylist carries the result of a load into a later expand or save. A CANCEL intent
 * is seen in onStartCommand on the main thread; it sets flags and loader or builder state, which
 * the worker checks after each step.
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

/*
 * Handles loading, track information expansion and saving of playlists.
 * In expansion, track info is built from string array resources.
 */
public class Audio540154_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, which getPrefix exposes for receivers; the extra
     * keys below use a different prefix.
     */
    private static final String KEY = "com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.";
    private static final String EXTRA_KEY = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
    private static final String LOAD = KEY + "action.LOAD";
    private static final String EXPAND = KEY + "action.EXPAND";
    private static final String CANCEL = KEY + "action.CANCEL";
    private static final String SAVE = KEY + "action.SAVE";
    private static final String PLAYLIST_LOADED = KEY + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = KEY + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = KEY + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = KEY + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = KEY + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_KEY + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = EXTRA_KEY + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_KEY + "STATUS";
    // Playlist most recently loaded or expanded
    private static Playlist currentPlaylist;
    private static final String PREFS = "com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager";
    private static final String STATUS = "STATUS";
    // Default maximum age when the load intent gives none
    private static final long MAX_AGE_MILLISECS = 86400000;

    // Loading playlists can be cancelled (particularly if tracks are being expanded)
    private volatile boolean cancelled;
    /**
     * Both load and save replace this loader, and onStartCommand and onDestroy read it from the
     * main thread while the worker writes it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus call; broadcasts copy its name into EXTRA_STATUS, so the status
     * must be set before a broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio540154_PlaylistManager() {
        super("Audio540154_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no limit, so the one-day default in
     * onHandleIntent applies only to load intents built without this extra.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent intent = new Intent(LOAD, null, c, Audio540154_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist object from the specified file
     *
     * @param filename        File to load the playlist from.
     * @param maxAgeMillisecs Maximum age allowable for playlist, or 0 to allow any age.
     * @return The playlist populated from the file.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        // Stays null unless the file loads, is not cancelled and passes the age check; the reason
        // for a null result is left in status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Reject playlists older than the maximum age
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAge = now - loader.timestamp;
                    // With a max age of 86400000 and a timestamp two days old, the age is
                    // 172800000, which exceeds the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is also stale. A max age of
                    // 0 skips the check.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException se) {
                se.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers need only a context, not the service instance. Status
     * names are read back with valueOf, which throws if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            result =
                    PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return KEY;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A successful save broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(status);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Sets the field and then persists it, keeping the two in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void sendSavedBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable through getStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must allow either to be
     * absent.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio540154_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so they reflect a job in any state left by the last
     * setStatus call.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast senders use this instance, so no job can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone during SAVING so a save is not interrupted; otherwise a pending
        // or running load is marked cancelled, as is a pending or running builder.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 milliseconds is one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, whatever the result, and any of the
                    // three cancellation signals turns the outcome into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist == null) {
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
                            // that status travels with the broadcast.
                            final Intent plintent = new Intent();
                            plintent.setAction(Audio540154_PlaylistManager.PLAYLIST_NOT_LOADED);
                            plintent.addCategory(Intent.CATEGORY_DEFAULT);
                            plintent.putExtra(EXTRA_STATUS, status.name());
                            plintent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(plintent);
                        } else {
                            if (playlist != null) {
                                final Intent plintent = new Intent();
                                plintent.setAction(PLAYLIST_LOADED);
                                plintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before AudioService is told and the
                                // broadcast is sent, so receivers calling getCurrentPlaylist see
                                // the new playlist.
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                plintent.putExtra(EXTRA_FILENAME, filename);
                                plintent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(plintent);
                            }
                        }
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without attempting
                    // a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The job works on a snapshot of currentPlaylist, so a later setCurrentPlaylist
                // does not change the playlist being expanded.
                final Playlist nextPlaylist = currentPlaylist;
                if (nextPlaylist != null) {
                    final String playlistId = nextPlaylist.id;
                    // A missing extra leaves the id at 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancellation that arrived before building starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, nextPlaylist.id);
                        return;
                    } else {
                        if (nextPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander =
                                        new Playlist.PlaylistBuilder(nextPlaylist.id, nextPlaylist.name);
                                if (expander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] types =
                                            resources.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistBuilder builder = expander;
                                    // The builder takes the id and name at construction and the
                                    // url here, then the tracks from the four arrays.
                                    builder.url = nextPlaylist.url;
                                    expandedPlaylist = builder
                                            .addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during build reports CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(nextPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent plintent = new Intent();
                            plintent.setAction(PLAYLIST_EXPANDED);
                            plintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            plintent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(plintent);
                        }
                        // Saving comes after the PLAYLIST_EXPANDED broadcast, so the status then
                        // moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (SAVE.equals(action)) {
                // The current playlist is saved as it stands; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
     * while another job runs on the worker. stopSelf then stops the service, which leads to
     * onDestroy. The CANCEL intent still goes to super and is queued, reaching onHandleIntent,
     * which does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int intFlags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, which its isCancelled
                    // check in onHandleIntent then reports.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, intFlags, startId);
    }

}
