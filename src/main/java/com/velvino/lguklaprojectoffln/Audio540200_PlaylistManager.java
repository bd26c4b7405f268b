/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * load reads a file through Playlist.PlaylistLoader and checks its age, expand rebuilds the
 * current playlist from string-array resources through Playlist.PlaylistBuilder and can then save
 * it, and save writes the static currentPlaylist to a file. Every status change goes through
 * setStatus, which keeps it in a volatile field and in private SharedPreferences, so the static
 * is* queries can read it from any context. Cancel requests act in onStartCommand, before the
 * queue reaches them.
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
 * An [IntentService] automatically destroyed when it completes its
 * queued work. It performs operations on playlist files in a
 * separate worker thread.
 */
public class Audio540200_PlaylistManager extends IntentService {
	
    /**
     * Base for the action names, the broadcast names and the SharedPreferences file name, so the
     * values getActionPrefix returns cover all of them.
     */
    private static final String ACTION_PREFIX = "com.velvino.lguklaprojectoffln.Audio540200.PlaylistManager";
    
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Results go out under these actions through LocalBroadcastManager, each with
	 * CATEGORY_DEFAULT, so only receivers registered in this process see them.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	/**
	 * Status is kept under key STATUS in a preferences file named after ACTION_PREFIX, written by
	 * persistStatus and read back by getStatus.
	 */
	private static final String STATUS_PREFERENCE = ACTION_PREFIX;
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Builds an explicit intent for this service; a max age of 0 works because loadPlaylist checks
	 * staleness only when the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD,
								null,
								context,
								Audio540200_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // disable staleness age restrictions
		return i;
	}
	
	/**
	 * The trailing dot lets callers prefix-match action strings, e.g. the LOAD action
	 * "...PlaylistManager.action.LOAD" starts with the returned value.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name written by
	 * persistStatus is turned back into a value by valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
							contextWrapper.getSharedPreferences(STATUS_PREFERENCE,
																Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
																			PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Static, so it outlives each service instance and is shared with callers; set by the setter
	 * and the loaded/expanded broadcasts, read by expand and save jobs.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio540200_PlaylistManager.currentPlaylist = playlist;
	}

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

	public Audio540200_PlaylistManager() {
		super("Audio540200_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistLoader) {
				if (playlistLoader.isLoading() ||
					playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whether it has not started yet or is mid-build.
		if ((null != playlistExpander) && 
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The status is set before each job starts, so getStatus callers see work in progress;
	 * ACTION_CANCEL needs nothing here because onStartCommand has already applied it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86400000 ms, i.e. 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																86400000L);
				handleActionLoad(filename, maxAgeMillis);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist rather than one from the intent; if it is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns null for stale, cancelled, failed, missing or unreadable files, setting STALE,
	 * ERROR_LOADING or NOT_FOUND; a cancelled load leaves status at LOADING for handleActionLoad
	 * to report. Example: limit 86400000 and a timestamp 25 hours old give age 90000000, above the
	 * limit, so STALE and null. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgePermitted) {
		// Assigned only in the catch blocks; the try block always returns, so it is set whenever
		// it is read.
		PlaylistStatus determinateStatus; // set by the error paths
		Playlist output = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// computed age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAgePermitted > 0) {
						if (age < 0 || age > maxAgePermitted) {
							setStatus(PlaylistStatus.STALE);
							return output;
						}
					}
					output = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return output;
			} catch (FileNotFoundException e) {
				determinateStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				determinateStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(determinateStatus);
		}
		return output;
	}

	/**
	 * Replaces the current playlist with one built from four parallel string-array resources,
	 * keeping the old id, name, repeat, shuffle and source.
	 */
	private void handleActionExpand(Intent intent) {
		Playlist playlist = null;
		Playlist oldPlaylist = currentPlaylist;
		if (null != oldPlaylist) {
			String id = oldPlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename also passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			// Set by an earlier cancel request in onStartCommand; it is never reset, so later jobs
			// in this service instance report cancellation too.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (null != oldPlaylist) {
				final Resources resources = getResources();
				if (null != resources) {
					playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
																	oldPlaylist.name);
					if (null != playlistExpander) {
						String[] fileNames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						playlistExpander.repeatMode = oldPlaylist.repeatMode;
						playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
						playlistExpander.source = oldPlaylist.source;
						playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancellation seen after building wins over a built playlist, which is then
			// dropped.
			if (playlistExpander != null &&
					playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told with the old playlist, before broadcastPlaylistExpanded
				// swaps currentPlaylist for the new one.
				AudioService.onPlaylistExpanded(oldPlaylist);
				broadcastPlaylistExpanded(playlist);
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers get only the id, so the playlist is made current first for them to fetch
			// through getCurrentPlaylist.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Any path that does not set playlistSaved, whether null or empty arguments or an IOException,
	 * ends with ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistSaved = false;
		if (null != playlist &&
				null != filename &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets onDestroy and cancel requests see this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, filename);
					playlistSaved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Runs on the main thread as each start request arrives, so a cancel flags the running loader
	 * or expander at once instead of waiting in the queue; the intent is still passed on and
	 * queued by super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
    	        	playlistExpander.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Cancellation from any source takes precedence over the load result; a null playlist
	 * otherwise yields NOT_LOADED, whose status tells receivers whether it was STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void handleActionLoad(String filename, long maxAgePermitted) {
		if (null != filename && !"".equals(filename)) {
			Playlist playlist = loadPlaylist(filename, maxAgePermitted);
			if (cancelled ||
					(null != playlistLoader && playlistLoader.isCancelled()) ||
					(null != playlistExpander && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (null != playlist) {
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The playlist is made current and AudioService informed before the broadcast, so receivers
	 * already find it through getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (null != playlist) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			AudioService.onPlaylistLoaded(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * The status always travels with the error; the filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_KEY, this.status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFERENCE,
																	Context.MODE_PRIVATE);
		if (null != sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// usually follows.
				editor.commit();
			}
		}
	}

}
