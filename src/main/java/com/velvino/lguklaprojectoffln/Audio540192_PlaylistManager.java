/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each outcome goes
 * out as a local broadcast. The status is kept in a volatile field and also in private
 * SharedPreferences, so the static helpers can report progress from any context without binding to
 * the service. A successful load or expand replaces the static current playlist, which expand and
 * save then use as input. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags the running loader or builder while the worker is busy.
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

public class Audio540192_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every instance and outlives the service; expand fails with
	 * ERROR_EXPANDING unless a load or setCurrentPlaylist has filled it first.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, by a cancel intent, so every later load or expand handled by this same
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audio540192_PlaylistManager() {
		super("Audio540192_PlaylistManager");
	}
	
	// constants for intent actions and extras
	
	private static final String 
		ACTION_CANCEL = 
			"com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.action.CANCEL",
		ACTION_LOAD = 
			"com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.action.LOAD",
		ACTION_EXPAND = 
			"com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.action.EXPAND",
		ACTION_SAVE = 
			"com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.action.SAVE";
	
	private static final String PREFIX = 
		"com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.";
	
	private static final String PREFS_NAME = 
		"com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager";
	
	/**
	 * Receivers can use the prefix to recognise the broadcast actions built from it below.
	 */
	public static String getPrefix() { return PREFIX; }
	
	private static final String
		BC_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED",
		BC_PLAYLIST_NOT_LOADED = 
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BC_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BC_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED",
		BC_ERROR = PREFIX + "broadcast.ERROR";
	
	public static final String
		EXTRA_FILENAME = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS",
		EXTRA_MAX_AGE_MILLISECS = 
			"com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
		SHAREDPREF_STATUS = "STATUS";
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				ctx,
				Audio540192_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status, so it answers even when the service is not running; EXPANDING
	 * counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null if the loader ends finished or failed, if the playlist is too old (STALE), or
	 * if the file is missing or unreadable.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist pl = null;
		this.loader = new Playlist.PlaylistLoader();
		long timeNow;
		long age;

		if (this.loader == null) {
			return null;
		}
		
		try {
			// The clock is read before the file, so the age counts from when reading began.
			timeNow = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return pl;
			}
			age = timeNow - loader.timestamp;
			if (maxAgeMillisecs > 0) {
				// For example, timestamp 1,000 with now 86,402,000 gives age 86,401,000, which is
				// over 86,400,000, so the result is STALE; a negative age, from a timestamp in the
				// future, is also STALE.
				if (age < 0 || age > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
			}
			// FRESH is set only after the playlist object has been obtained, so a failure there
			// leaves LOADING or an error status.
			pl = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	/**
	 * Every status change is written to preferences as well, which keeps getStatus in step with
	 * the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHAREDPREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BC_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * Absent key gives UNKNOWN; a stored string that names no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHAREDPREF_STATUS)) {
			result = PlaylistStatus.valueOf(
				prefs.getString(
					SHAREDPREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}	
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = 
			this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs == null) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if (editor == null) {
			return;
		}
		
		editor.putString(name, status.name());
		// commit writes synchronously, so the new status is readable before the broadcast that
		// follows it is sent.
		editor.commit();
	}
	
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it is at send time, so each caller sets the error status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		boolean ok = false;
		if (pl == null) {
			ok = false;
		} else if (fileName == null || "".equals(fileName)) {
			ok = false;
		} else {
			ok = true;
		}

		if (ok) {
			// attempt to save...
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel or onDestroy arriving during the save sees this
			// saving loader.
			this.loader = new Playlist.PlaylistLoader(pl);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on rejected input or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled, so a write in progress is allowed to
		// run to its end.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) { 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		
		// Status is LOADING from here until loadPlaylist or a check below replaces it.
		if (ACTION_LOAD.equals(action)) {
			String fileName;
			Playlist pl;
			long maxAgeMillisecs;

			setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			maxAgeMillisecs = 
				intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			pl = loadPlaylist(fileName, maxAgeMillisecs);
			
			// Checked after the load returns, so a cancel that arrived mid-load overrides any
			// playlist that was read.
			if (cancelled || (loader != null && loader.isCancelled()) 
			|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else {
				if (pl != null) {
					if (pl != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BC_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before AudioService and the receivers are told,
						// so getCurrentPlaylist already returns the new playlist to them.
						currentPlaylist = pl;
						AudioService.onPlaylistLoaded(pl);
						bcastIntent.putExtra(EXTRA_FILENAME, fileName);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					// no playlist: the current status (e.g. STALE or
					// NOT_FOUND) is reported instead of an error
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist expanded = null;
			String fileName;
			String id;
			boolean saveAfterExpanding = false;

			int filesResId, 
				titlesResId, descriptionsResId, trackTypesResId;
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps this job on one playlist even if the static field changes
			// meanwhile.
			Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				id = current.id;
			}
			// Each id must name a string-array resource; the default 0 names none, and
			// getStringArray throws Resources.NotFoundException for it.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name also passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfterExpanding = 
					intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else {
				final String[] files, titles, descriptions, trackTypes;
				Resources res;
				if (current == null) {
				} else {
					res = getResources();
					if (res != null) {
						expander = 
							new Playlist.PlaylistBuilder(
								current.id, 
								current.name);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = 
								res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// Copying created and source keeps the original playlist's metadata on
							// the expanded one.
							expander.created = current.created;
							expander.source = current.source;
							expanded = 
								expander.addTracks(
									files, titles, descriptions, 
										trackTypes).build();
						}
					}
				}
			}
			// A cancelled builder wins over any built result, which is then dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(current);
				if (expanded != null) {
					Intent bcastIntent = new Intent();					
					bcastIntent.setAction(BC_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before the broadcast, replacing the
					// one that was loaded.
					currentPlaylist = expanded;
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
				// Status moves from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set even when savePlaylist then rejects its input and switches to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, 
				intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Intents queued for onHandleIntent run one at a time, so a cancel is acted on here to
			// reach the job already running; super still queues the intent, and onHandleIntent
			// does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy once the queue has drained, which cancels the loader
				// and builder again if they are still running or pending.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
