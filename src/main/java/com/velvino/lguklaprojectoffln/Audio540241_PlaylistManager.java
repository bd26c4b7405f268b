/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through local broadcasts. A load reads a named playlist file and rejects it
 * if it is older than a maximum age. A successful load is kept in a static field, which expand and
 * save then work on. Expand rebuilds that stored playlist from four string-array resources and can
 * save the result, and every status change is also written to shared preferences so other
 * components can query progress. Cancel requests are acted on in onStartCommand, on the calling
 * thread, instead of waiting in the work queue.
 */
package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velvino.lguklaprojectoffln.Playlist.PlaylistBuilder;
import com.velvino.lguklaprojectoffln.Playlist.PlaylistLoader;
import com.velvino.lguklaprojectoffln.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540241_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Read by onDestroy to decide whether the loader may be cancelled, so it must reflect the
	 * latest setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class; load and expand check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; it is the input for ACTION_EXPAND and
	 * ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Also gives the shared-preferences file name once its trailing dot is removed.
	 */
	static final String ACTION_PREFIX = 
			"com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.";
	
	// Extras use a prefix without the "Audio540241." part
	static final String EXTRA_PREFIX = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.";
	
	public static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_MAX_AGE = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public Audio540241_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio540241_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in a field initializer because the service has no usable
		// context until onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
					86400000L);
			
			// A null filename leaves the filename extra out of the error broadcast, because
			// broadcastError only adds non-null values.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading, because a cancel from onStartCommand can land while the
				// load is running; an expander left by an earlier expand also counts.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcaster.sendBroadcast(broadcastIntent);
				} else {
					broadcastPlaylistLoaded(playlist, filename);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			boolean save = false;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			Playlist ret = null;
			String id = null;
			
			// Reads the static field once so that the whole expand works on a single playlist even
			// if another thread replaces it.
			Playlist playlist = loadedPlaylist;
			if (playlist != null) {
				id = playlist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				save = !"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistBuilder(
								playlist.id, playlist.name);
						if (expander != null) {
							// All four resource ids must name existing string arrays, because the
							// default of 0 is not a valid resource id and getStringArray throws.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The builder receives only the id and name in its constructor, so the
							// remaining metadata is copied across here.
							expander.author = playlist.author;
							expander.url = playlist.url;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							
							ret = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled builder takes priority over a null result, so cancellation is
				// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (ret == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// This also replaces the stored playlist with the expanded one, so a later
					// ACTION_SAVE writes the expanded version.
					broadcastPlaylistExpanded(ret);
					if (save) {
						// Runs after the expanded broadcast, so receivers see it before the saved
						// broadcast or the save error.
						savePlaylist(ret, filename);
					}
				}
			} else {
				// No playlist has been loaded or set, so the error carries neither a filename nor
				// an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null stored playlist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel can
		// reach work that is already running.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					// Marks the running loader as cancelled; loadPlaylist and onHandleIntent check
					// isCancelled after load returns.
					playlistFile.state = LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				// The cancel intent is still passed to super below and queued, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel unfinished work unless a save is in progress
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isRunning()
				|| playlistFile.isPending())) {
			playlistFile.state = LoaderState.CANCELLED;
		}
		
		// The builder is cancelled whatever the status is, unlike the loader above.
		if (expander != null
				&& (expander.isRunning()
				|| expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only if loading succeeded and was not cancelled and the file is fresh;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		playlistFile = new PlaylistLoader();
		
		if (playlistFile != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
					// so the playlist is STALE and null is returned. A future timestamp gives a
					// negative age and is also stale.
					if (maxAge > 0L
							&& (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set before the write so that onDestroy leaves the loader running during the save.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the reader with a writer, so onStartCommand and onDestroy now act on this
			// one.
			playlistFile = new PlaylistLoader(playlist);
			
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// Updates the field and the stored copy together, so readStatus in other components sees
		// the same value.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Must use the same name as readStatus; commit writes synchronously, so the value is
		// stored before the next step runs.
		SharedPreferences settings = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
	    if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(key, status.name());
		        editor.commit();
	        }
	    }
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so callers set the status before they broadcast.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        loadedPlaylist = playlist;
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Stored before AudioService and receivers are notified, so getLoadedPlaylist already
	        // returns it when they react.
	        loadedPlaylist = playlist;
	        AudioService.onPlaylistLoaded(playlist);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		// Lets other classes supply the playlist that a later expand or save works on.
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status has been stored; a stored string that is not an enum
		// constant name makes valueOf throw IllegalArgumentException.
		if (settings != null && settings.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the stored status, so it reflects the service's last setStatus even from another
	 * component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
	    // A max age of 0 turns off the staleness check, so any file that loads successfully is
	    // accepted.
	    Intent playlistIntent = new Intent(
	    		Audio540241_PlaylistManager.ACTION_LOAD, null, context,
	    		Audio540241_PlaylistManager.class);
	    playlistIntent.putExtra(
	    		Audio540241_PlaylistManager.EXTRA_FILENAME, filename);
	    playlistIntent.putExtra(
	    		Audio540241_PlaylistManager.EXTRA_MAX_AGE, 0L);
	    return playlistIntent;
	}
}
