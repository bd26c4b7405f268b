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
 * An {@link IntentService} subclass for asynchronous handling of
 * playlist management tasks.
 * <p>
 * <strong>NOTE:</strong> To avoid race conditions with the main thread, use the
 *			{@link #readStatus(android.content.ContextWrapper)} method
 *			to determine if a service start request has completed or not. Do NOT
 *			rely exclusively on the individual events posted by the service as
 *			broadcast intents, as these may be received out of sequence.
 */
public class Audioplayer_1597624069_50ac0743e0_PlaylistManager extends IntentService {


	/**
	 * Also the worker thread name passed to IntentService in the constructor.
	 */
	private static final String TAG = Audioplayer_1597624069_50ac0743e0_PlaylistManager.class.getSimpleName();

	// Name of the shared preferences file holding the current status.
	private static final String PREFS_NAME = "com.velvino.lguklaprojectoffln.Audioplayer_1597624069_50ac0743e0.PlaylistManager";

	// Common prefix of all intent extras.
	private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";

	public static String getActionPrefix() {
		return "com.velvino.lguklaprojectoffln.Audioplayer_1597624069_50ac0743e0.PlaylistManager.";
	}

	// Indicates current status of loading task (see setStatus(PlaylistStatus)).
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand() on the main thread and read by the worker thread in
	 * onHandleIntent(), hence volatile.
	 */
	private volatile boolean cancelled; // Indicates task has been cancelled (by app or service)
	/**
	 * Held in a field so onStartCommand() and onDestroy() can cancel whichever load or write is in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore; // Allows cancellation of loading and saving
	private volatile Playlist.PlaylistBuilder expander; // Allows cancellation of expanding
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; it is replaced by a successful load, a
	 * successful expansion or setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1597624069_50ac0743e0_PlaylistManager() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A maxAge of zero or less skips the age check in loadPlaylist(), so any stored
				// playlist is read.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Note that loadPlaylist() is synchronous.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Check service hasn't been asked to quit immediately following the completion of loadPlaylist().
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Status is set before broadcasting because broadcastError() copies the status
					// field into EXTRA_STATUS.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Broadcast event.
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// The NOT_LOADED broadcast carries the status that loadPlaylist() left behind:
					// STALE, NOT_FOUND or ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Take a local copy so a concurrent setCurrentPlaylist() cannot change which
				// playlist is expanded.
				final Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = oldPlaylist.id;
				// All four ids are needed: 0 is not a valid resource id, and getStringArray(0)
				// throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(Audioplayer_1597624069_50ac0743e0_PlaylistManager.EXTRA_FILES_RES_ID, 0); // default is 0
				int titlesResId = intent.getIntExtra(Audioplayer_1597624069_50ac0743e0_PlaylistManager.EXTRA_TITLES_RES_ID, 0); // default is 0
				int descriptionsResId = intent.getIntExtra(Audioplayer_1597624069_50ac0743e0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0); // default is 0
				int trackTypesResId = intent.getIntExtra(
						Audioplayer_1597624069_50ac0743e0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
						0); // default is 0
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still yields true here; savePlaylist() then rejects it with
				// ERROR_SAVING.
				final boolean isSaveNeeded = !"".equals(filename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;

				// Get the expanded playlist.
				Playlist newPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources res = getResources();

					if (res != null) {
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Carry over the general playlist properties.
							expander.name = oldPlaylist.name;
							expander.description = oldPlaylist.description;
							expander.imageUrl = oldPlaylist.imageUrl;
							// Build new playlist
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Check for cancellation
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Broadcast new playlist
				if (newPlaylist != null) {
					// EXPANDED is soon overwritten by SAVING and then SAVED or ERROR_SAVING when
					// isSaveNeeded is true.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(oldPlaylist);
					// Broadcast expanded playlist
					broadcastPlaylistExpanded(newPlaylist);
					if (isSaveNeeded) {
						// Save the expanded playlist
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist is; when it is null this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
				return;
			}
		}
	}

	// Runs on the main thread, so a cancel request takes effect while onHandleIntent() is still busy.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stop service immediately!
				stopSelf();
			}
		}
		// The cancel intent is still queued, which is why onHandleIntent() returns at once for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left alone, so stopping the service does not cancel a save
		// that is underway.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())
				) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Returns null if a playlist cannot be successfully loaded.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Read before open() so time spent opening does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Age of the stored playlist.
				long age = now - playlistStore.timestamp;

				// With maxAge 86,400,000 (one day) and a playlist stored two days earlier, age is
				// 172,800,000 and the result is STALE with no playlist. A timestamp in the future
				// (negative age) is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left over from a load, so a later cancel or onDestroy() acts on this
		// write.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Get current loading status from shared preferences, which will be persisted across
	// potentially destructive orientation changes, etc.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored name must match a PlaylistStatus constant, otherwise valueOf() throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// Static helper methods for accessing state of PlaylistManager singleton.
	static boolean isExpanding(ContextWrapper context) {
		// Get current status of potentially long-running task, which we store across config changes.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Get current status of potentially long-running task, which we store across config changes.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Get current status of potentially long-running task, which we store across config changes.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so receivers calling getCurrentPlaylist() already see the
			// new playlist.
			currentPlaylist = playlist; // Update current playlist
			AudioService.onPlaylistLoaded(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers must call setStatus() first.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist; // Update current playlist
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); // MODE_PRIVATE specifies that the calling application owns the file and gains write access
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				// commit() writes synchronously, so readStatus() from another component sees the
				// new value as soon as setStatus() returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Save to SharedPreferences
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}


	// INTENT ACTIONS
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";


	// INTENT EXTRAS
	// DEFAULT VALUES
	// Maximum age allowed for a stored playlist. Beyond this age, it is considered stale.
	public static final long MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day

	// Name of optional boolean extra flag that if set will ensure the playlist is saved
	// immediately after it has been expanded. Default is $false.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// Name of required playlist filename extra.
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// Name of optional values for playlist age extra. Default is $MAX_AGE_MILLISECS.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// String-array resource ids used when expanding a playlist.
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";


	// INTENT BROADCASTS
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


	// BROADCAST EXTRAS
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


	// Static factory method for preparing Intent for loading playlist.
	// To use this method, call startService() from your view controller, passing in the Intent
	// that this method returns. The Intent will be intercepted by an instance of this class, on
	// its own thread, and acted on asynchronously. The service will broadcast an Intent with
	// action BROADCAST_PLAYLIST_LOADED when a playlist is successfully loaded.
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597624069_50ac0743e0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check, so the stored playlist is read whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always load!
		return intent;
	}

}
