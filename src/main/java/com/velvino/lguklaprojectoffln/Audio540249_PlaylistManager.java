/*
 * Runs playlist load, expand, save and cancel requests: callers send intents (buildLoadIntent
 * builds the load one), IntentService queues them onto one worker thread in onHandleIntent, and
 * each outcome goes out as a local broadcast with the filename, playlist id or status as extras.
 * Every status change goes through setStatus, which keeps the volatile field and a copy in private
 * SharedPreferences, so the static getStatus and is… helpers work from any ContextWrapper without
 * a service instance. The loaded or expanded playlist is held in the static currentPlaylist, which
 * a SAVE request writes out and an EXPAND request rebuilds from string-array resources. Cancel
 * requests are acted on in onStartCommand and flag the running loader or builder.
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

public class Audio540249_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; broadcastError and the NOT_LOADED broadcast read it, while
	 * getStatus reads the stored copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; a save replaces it with a loader wrapping the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handlers.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by all service instances and callers; set after a successful load or expand or by
	 * setCurrentPlaylist, and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private static final String ACTION_CANCEL = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.action.SAVE";
	private static final String ACTION_LOADED = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the action names and the preferences file, so getPrefix
	 * does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SHARED_PREFS_FILENAME = "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	public Audio540249_PlaylistManager() {
		super("Audio540249_PlaylistManager");
	}

	/**
	 * Requests a load with a max age of 0, which turns off the staleness check in loadPlaylist;
	 * the caller still has to start the intent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio540249_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing or unreadable file, and when the loader reports cancelled
	 * or failed; on a cancel the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMsec) {

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// now is taken before the load, so a stored timestamp later than it gives a negative
			// age and counts as stale unless the check is off. Example: maxAgeMsec 86400000 and
			// age 90000000 sets STALE and returns null.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A max age of zero or less disables the staleness check
				if (maxAgeMsec <= 0 || (age >= 0 && age <= maxAgeMsec)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			} else {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works without a running service; a
	 * missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedValues = contextWrapper.getSharedPreferences(
				SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (savedValues != null && savedValues.contains(SP_STATUS)) {
			status = PlaylistStatus.valueOf(savedValues.getString(SP_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Common prefix of the action, broadcast and preferences names.
	 */
	public static String getPrefix() {
		return "com.velvino.lguklaprojectoffln.Audio540249.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Null or empty input records ERROR_SAVING and sends ERROR without writing; otherwise the
	 * status goes SAVING then SAVED with a SAVED broadcast, or ERROR_SAVING with an ERROR
	 * broadcast on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step; any broadcast that reads status must come after
	 * this call to carry the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SP_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences savedValues = this.getSharedPreferences(
				SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (savedValues != null) {
			SharedPreferences.Editor editor = savedValues.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS always carries the current status; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write in progress is not marked cancelled;
		// a pending or running builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day (86400000 ms).
				final long maxAgeMsec = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMsec);

					// A cancel wins even if a playlist came back; the loader check also covers the
					// cancelled return in loadPlaylist, which sets no status.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent itn = new Intent();
							itn.setAction(ACTION_LOADED);
							itn.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is published and AudioService told before the LOADED
							// broadcast, so receivers can already call getCurrentPlaylist.
							currentPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							itn.putExtra(EXTRA_FILENAME, filename);
							itn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(itn);
						}
					} else {
						Intent itn = new Intent();
						itn.setAction(ACTION_NOT_LOADED);
						itn.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason recorded by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						itn.putExtra(EXTRA_STATUS, status.name());
						itn.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(itn);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Expansion rebuilds the current playlist; with none loaded it fails with
				// ERROR_EXPANDING and no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here; a null filename passes and
					// savePlaylist then records ERROR_SAVING.
					boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// This early return skips the result handling below and sends the playlist id
					// with the cancel.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist == null) {
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// The builder keeps the old id and name, copies folder and
							// description, then takes its tracks from four string arrays looked up
							// by the resource ids in the intent.
							expander = new Playlist.PlaylistBuilder(
									unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (expander != null) {

								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder currentExpander = expander;
								currentExpander.folder = unexpandedPlaylist.folder;
								currentExpander.name = unexpandedPlaylist.name;
								currentExpander.description = unexpandedPlaylist.description;
								playlist = currentExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled from the main thread during addTracks or build reports
					// CANCELLED_EXPANDING even if a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the old playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(
								unexpandedPlaylist);
						if (playlist != null) {
							Intent itn = new Intent();
							itn.setAction(ACTION_EXPANDED);
							itn.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							itn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(itn);
						}

						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// ERROR broadcast.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the flags
			// reach work already running on the worker thread; the cancel intent itself is still
			// queued and does nothing in onHandleIntent.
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
		return super.onStartCommand(intent, flags, startId);
	}
}
