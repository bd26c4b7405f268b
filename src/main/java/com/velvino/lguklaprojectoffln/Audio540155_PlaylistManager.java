/*
 * An IntentService that loads, expands and saves one shared playlist, reports each outcome through
 * local broadcasts, and keeps its current state in private SharedPreferences. The static read
 * helpers let other components query that state. onHandleIntent runs queued LOAD, EXPAND and SAVE
 * requests one at a time on the worker thread. LOAD stores its result in the static
 * loadedPlaylist. EXPAND rebuilds that playlist with tracks taken from four string-array
 * resources, and SAVE writes it to a file. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag the loader and expander while another request is still running.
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

public class Audio540155_PlaylistManager extends IntentService {
    /**
     * getActionPrefix exposes this prefix so receivers can build filters for the broadcast actions
     * below.
     */
    private static final String ACTION_PREFIX = "com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
    private static final String KEY_STATUS = "STATUS";
    private static final String SHARED_PREFS_NAME = "com.sampledev.lguklaprojectoffln.Audio540155.PlaylistManager";

    /**
     * Request actions, sent to the service as intent actions.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions, sent only through LocalBroadcastManager and always with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the value persisted under KEY_STATUS. It is volatile because onDestroy reads it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread and read by the worker thread during LOAD and
     * EXPAND.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance, which stops once its queue drains.
     * getLoadedPlaylist and setLoadedPlaylist reach it without an instance.
     */
    private static Playlist loadedPlaylist;

    /**
     * Kept in fields so the main thread can cancel them through onStartCommand and onDestroy.
     * savePlaylist also puts its own loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio540155_PlaylistManager() {
        super("Audio540155_PlaylistManager");
    }
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so the broadcast helpers always have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a running or pending load is cancelled.
        // The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                final String action = intent.getAction();
                // CANCEL reaches this point on the main thread before it is queued.
                // super.onStartCommand still queues it, but onHandleIntent ignores it.
                if (ACTION_CANCEL.equals(action)) {
                    cancelled = true;
                    if (playlistLoader != null) {
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (playlistExpander != null) {
                        playlistExpander.cancel();
                    }
                    // Stops the service, which makes onDestroy cancel anything that is still
                    // running or pending.
                    stopSelf();
                }
            }
            return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns UNKNOWN when no status was ever written. PlaylistStatus.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String value = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(value);
        }
        return ret;
    }

    /**
     * These helpers read the persisted status, so they still answer after the service has stopped;
     * for example, an ERROR state stays until the next request sets a new one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default is 24 × 60 × 60000 = 86,400,000 ms, one
                // day. createLoadIntent passes 0 instead, which turns the age check off.
                long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				Playlist loaded = loadPlaylist(filename, maxMillis);
				// Cancellation is checked after loading and overrides whatever the load produced.
				// The expander check can match one left over from an earlier EXPAND request.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra carries the reason set by loadPlaylist: STALE, NOT_FOUND or
				// ERROR_LOADING. loadedPlaylist keeps its previous value.
				if (loaded == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (loaded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is set before AudioService is notified, so
						// getLoadedPlaylist already returns the new playlist during that callback.
						loadedPlaylist = loaded;
						AudioService.onPlaylistLoaded(loaded);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
				// Reads the static field once, so a concurrent setLoadedPlaylist cannot swap the
				// playlist partway through the expansion.
				Playlist toExpand = loadedPlaylist;
				if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
				}
                final String uuid = toExpand.id;
				// Each id defaults to 0 when its extra is absent. Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not resolve.
				final int res_id_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int res_id_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int res_id_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int res_id_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is set, but savePlaylist then
				// rejects it and reports ERROR_SAVING.
				final boolean saveIt = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else {
					if (toExpand != null) {
                        Resources rs = getResources();
                        if (rs != null) {
                            // Stored in the field before any work starts, so a CANCEL can reach
                            // the builder while tracks are being added.
                            playlistExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
                            if (playlistExpander != null) {
                                String[] files = rs.getStringArray(res_id_files);
                                String[] titles = rs.getStringArray(res_id_titles);
                                String[] descriptions = rs.getStringArray(res_id_descriptions);
                                String[] trackTypes = rs.getStringArray(res_id_track_types);
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                // The constructor sets only the id and name, so the remaining
                                // metadata is copied over from the loaded playlist.
                                expander.name = toExpand.name;
                                expander.category = toExpand.category;
                                expander.description = toExpand.description;
                                expander.created = toExpand.created;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
					}
				}
				// Catches a cancel that arrived while addTracks or build was running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, uuid);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while
                    // loadedPlaylist is replaced just below.
                    AudioService.onPlaylistExpanded(toExpand);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving happens after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveIt) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, uuid);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded, toSave is null and savePlaylist reports
                // ERROR_SAVING.
                final Playlist toSave = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. The
	 * status set here tells these apart, except that cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field so a cancel from the main thread can reach this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist ret = null;
		try {
			long now = System.currentTimeMillis();
			// FileNotFoundException is a subclass of IOException, so its catch must come first for
			// a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
			playlistLoader.load(this, filename);
			// The do-while(false) serves as a block that break can leave early.
			do {
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					break;
				}
				// For example, now = 10,000 and timestamp = 4,000 give an age of 6,000, and with
				// maxAge = 5,000 the playlist is STALE. A negative age means the timestamp lies in
				// the future, which is also treated as stale.
				long age = now - playlistLoader.timestamp;
				// A non-positive maximum age accepts a playlist of any age.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					ret = null;
					break;
				}
				// The playlist is fetched only after the age check passes.
				ret = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} while (false);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so if onDestroy runs now it sees SAVING and leaves this loader
		// alone.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * broadcastError reads this.status, so setStatus must be called before broadcastError for the
	 * extra to carry the new state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, ctx, Audio540155_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}
	
	/**
	 * Returns null until a load succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
