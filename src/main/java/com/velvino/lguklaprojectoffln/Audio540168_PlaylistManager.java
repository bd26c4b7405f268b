/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. Each request arrives as an intent whose action picks the
 * branch in onHandleIntent. A successful load or expand puts the playlist in a static slot; later
 * expand and save requests read from that slot. Every step writes its status to both a field and
 * SharedPreferences, and static helpers read the stored copy. A cancel request is acted on in
 * onStartCommand, which runs before the request is queued, so it can stop work already in
 * progress.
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

public class Audio540168_PlaylistManager extends IntentService {
    /**
     * Request actions and broadcast actions both start with this prefix; the extra keys use
     * PKG_PREFIX instead, so the two prefixes are not interchangeable.
     */
    public static final String ACTION_PREFIX =
            "com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager.";
    private static final String PKG_PREFIX =
            "com.velvino.lguklaprojectoffln.PlaylistManager.";
    private static final String PREFS =
            "com.velvino.lguklaprojectoffln.Audio540168.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = PKG_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PKG_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PKG_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PKG_PREFIX + "extra.PLAYLIST_ID";
    private static final String KEY_STATUS = "STATUS";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = PKG_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PKG_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PKG_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PKG_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PKG_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Holds the playlist from the last successful load or expand; ACTION_EXPAND and ACTION_SAVE
     * read it, and broadcastExpanded replaces it with the expanded copy.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Set only by onStartCommand and never cleared, so once a cancel arrives, any LOAD or EXPAND
     * this instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Rebuilt by each load and each save; onStartCommand and onDestroy use it from another thread
     * to cancel the current job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Audio540168_PlaylistManager() {
        super("Audio540168_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so a saved
     * playlist of any age loads.
     */
    static Intent createLoadIntent(Context context, String playlistFileStr) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540168_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileStr);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the stored status rather than the field, so it works without a running service
     * instance; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(KEY_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Uses commit, which writes synchronously, so the stored status is up to date before the next
     * step or broadcast.
     */
    private void saveStatus(String k, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(k, s.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (PlaylistStatus.EXPANDING == readStatus(c));
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return (PlaylistStatus.LOADING == ps || PlaylistStatus.EXPANDING == ps);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        return (PlaylistStatus.SAVING == ps || PlaylistStatus.EXPANDING == ps);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader unless a save is in progress, because savePlaylist reuses the loader
     * field for writing; the expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != status) {
            if (null != this.loader) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != this.expander) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // LOAD path: validate the filename, load, check for cancellation, then send exactly
            // one of the error, loaded or not-loaded broadcasts.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileStr = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit falls back to 86400000 ms; intents from
                // createLoadIntent always supply 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                final boolean ok = (null != playlistFileStr && !"".equals(playlistFileStr));

                if (!ok) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileStr, null);
                    return;
                }

                Playlist p = loadPlaylist(playlistFileStr, maxAgeMillisecs);
                // Cancellation is checked after loading, so a cancel that arrives mid-load is
                // reported as CANCELLED_LOADING even if loadPlaylist already stored another
                // status.
                if (this.cancelled
                        || (null != loader && loader.isCancelled())
                        || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileStr, null);
                    return;
                }

                // A null playlist is reported with the status loadPlaylist set.
                if (null != p) {
                    broadcastLoaded(p, playlistFileStr);
                } else {
                    broadcastLoadingFailed(p, playlistFileStr);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already placed in the static slot by an earlier load
                // or expand.
                final Playlist p = Audio540168_PlaylistManager.sharedPlaylist;
                if (null == p) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist ep = null;
                final String playlistId = p.id;
                // The four resource ids are passed to getStringArray exactly as received.
                final int filesResId =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0);
                final int titlesResId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0);
                final int descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                final int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);
                final String filenameStr =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still lets this flag be true; savePlaylist then rejects the
                // filename and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filenameStr) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel received before expansion starts ends the request here, without
                // building anything.
                if (this.cancelled) {
                    // No expanded playlist; the outcome is reported here only.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else {
                    final Resources r = getResources();
                    if (null != r) {
                        this.expander = new Playlist.PlaylistBuilder(p.id, p.name);
                        if (null != this.expander) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            this.expander.description = p.description;
                            this.expander.url = p.url;
                            this.expander.author = p.author;
                            this.expander.imageUrl = p.imageUrl;
                            ep = this.expander.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is detected here; it counts as cancelled even
                // if build returned a playlist.
                if (null != this.expander && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success, the expanded broadcast goes out before the optional save, so
                // receivers see EXPANDED and the new shared playlist first.
                if (null != ep) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    if (null != ep) {
                        broadcastExpanded(ep);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(ep, filenameStr);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Audio540168_PlaylistManager.sharedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent
                && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (null != this.loader) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            // The cancel intent is still passed to super below, which queues it; onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. Every case except cancel also sets
     * a status.
     */
    private Playlist loadPlaylist(String fileStr, long maxAgeMillisecs) {
        Playlist p = null;
        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                final long now = System.currentTimeMillis();
                this.loader.load(this, fileStr);
                // A cancelled loader returns null without changing the status, so the caller's
                // cancellation check decides what is reported.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Age is the start time minus the timestamp read from the file. Example: with a
                // limit of 86400000, an age of 100000 passes, while an age of 90000000 is STALE.
                final long ageMillisecs = now - loader.timestamp;
                // A timestamp later than now gives a negative age, which also counts as stale; a
                // limit of 0 or less skips this check.
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    // p is still null here, so a stale file yields null with status STALE.
                    return p;
                }
                p = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * The field is the value the broadcast methods attach; the stored copy is the one readStatus
     * and the static checks see.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(KEY_STATUS, s);
    }

    /**
     * Stores the playlist and notifies AudioService before sending, so a receiver that calls
     * getSharedPlaylist gets this playlist.
     */
    private void broadcastLoaded(Playlist p, String filename) {
        if (null != p) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(p);
            AudioService.onPlaylistLoaded(p);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends the current status, which tells receivers why the load produced no playlist.
     */
    private void broadcastLoadingFailed(Playlist p, String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when known; the status is always
     * included.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replaces the shared playlist with the expanded one, so a later ACTION_SAVE writes the
     * expanded version.
     */
    private void broadcastExpanded(Playlist p) {
        if (null != p) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(p);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Rejects a null playlist or a null or empty filename before creating any loader.
     */
    private void savePlaylist(Playlist p, String filenameStr) {
        if (null == p
                || null == filenameStr
                || "".equals(filenameStr)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameStr, null);
            return;
        }
        // SAVING is stored before the loader field is replaced, so onDestroy sees SAVING and
        // leaves the save-time loader running.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(p);
        if (null == this.loader) {
            return;
        }
        try {
            // SAVED and the saved broadcast follow only if save returns without an IOException;
            // otherwise ERROR_SAVING is broadcast.
            this.loader.save(this, filenameStr);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filenameStr);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameStr, null);
        }
    }
}
