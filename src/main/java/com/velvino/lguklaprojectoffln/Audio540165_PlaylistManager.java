/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, picking the work by the intent's action in onHandleIntent and reporting each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can query it through readStatus and its helpers without
 * binding to the service. The loaded or expanded playlist is kept in a static field that later
 * expand and save requests read. Cancel requests are acted on from the main thread by flagging the
 * loader and expander that the worker thread is using.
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
 * An {@link IntentService} subclass for handling loading, expanding and
 * saving of playlist(s), in a background thread, via intents.
 *
 * @see IntentService
 */
public class Audio540165_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate; every broadcast helper relies on it being set first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; it is written by a successful load or
	 * expand and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread but read and changed on the main thread in onStartCommand and
	 * onDestroy, hence volatile; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request. It is checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;


	public Audio540165_PlaylistManager() {
		super("Audio540165_PlaylistManager");
	}

	/**
	 * helper method to create intent for
	 * loading things async.
	 *
	 * @param context - context caller
	 * @param filename - filename to load
	 * @return - intent for starting
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540165_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 means the loaded playlist is never considered stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager needs the service context, which is only usable from onCreate on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The same loader object also performs saves, so it is left alone while the status is
		// SAVING; otherwise a pending or running load is marked cancelled by setting its state
		// directly.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel requests are handled here, so they don't wait behind the queued work
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also leads to onDestroy, which repeats the checks on the loader
			// and expander.
			stopSelf();
		}
		// The cancel intent is still passed to the superclass and queued, reaching the
		// ACTION_CANCEL branch of onHandleIntent, which does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLIS);
				// A null or empty name never reaches the loader; the error broadcast carries
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// A cancel may come from the flag, the loader, or an expander left over from an
				// earlier expand request; any of them turns the result into CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist has already set the reason, so the broadcast status can be STALE,
				// NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					// inform UI thread that no playlist was loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The field is set before AudioService.onPlaylistLoaded runs, so
					// getCurrentPlaylist already returns the new playlist during that call.
					currentPlaylist = playlist;
					AudioService.onPlaylistLoaded(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding adds tracks to the playlist loaded earlier, so without one there is
				// nothing to expand.
				final Playlist previousPlaylist = currentPlaylist;
				if (previousPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = previousPlaylist.id;
				// Each id must name a string-array resource; the default 0 names none, and
				// getStringArray then throws Resources.NotFoundException, which is not caught
				// here.
				final int filenamesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the extra set to true and a filename other than ""; a missing
				// filename passes this check and is then rejected by savePlaylist with
				// ERROR_SAVING.
				final boolean save = (!"".equals(filename))
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false)
						: false;

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylist.id);
					return;
				} else if (previousPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the previous id and name, and the lines below copy the
						// remaining metadata across.
						expander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filenamesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.name = previousPlaylist.name;
							expander.author = previousPlaylist.author;
							expander.description = previousPlaylist.description;
							expander.imageUrl = previousPlaylist.imageUrl;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander can be cancelled from the main thread while build runs; in that
				// case currentPlaylist keeps the unexpanded playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the previous playlist, and currentPlaylist still holds
					// it during this call.
					AudioService.onPlaylistExpanded(previousPlaylist);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist this ends as ERROR_SAVING plus an error broadcast.
				savePlaylist(currentPlaylist, filename);

				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * The field serves this instance; the stored copy is what readStatus returns to other
	 * components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		storeStatus(STATUS_KEY, newStatus);
	}

	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, which blocks only the worker thread that calls
				// setStatus.
				editor.commit();
			}
		}
	}
	/**
	 * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status checks read the stored value, so they reflect the last setStatus even when the
	 * service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Serves as the preferences file name and as the common prefix of every action and broadcast
	 * string below.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
	private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Returns the prefix with a trailing dot, so every action and broadcast name starts with it.
     */
    public static String getActionPrefix() { return PLAYLIST_MANAGER_PREFS + "."; }

    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFS + ".broadcast.ERROR";

	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFS + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFS + ".action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFS + ".action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFS + ".action.CANCEL";
	
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms; the int is widened to long when passed as the default
	 * to getLongExtra.
	 */
	public static final int DEFAULT_PLAYLIST_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;

	/**
	 * Used both by the save action and after expanding; invalid input is reported without touching
	 * the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the field means a later cancel or onDestroy sees this saving loader rather
		// than an earlier one.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment loading started. Example: timestamp 1,000 and
				// start 90,000,000 give age 89,999,000, above the 86,400,000 default, so the
				// result is STALE and null. A timestamp in the future gives a negative age and
				// also counts as stale; a limit of 0 or below skips the check.
				final long loadStartedAt = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = loadStartedAt - loader.timestamp;

					if (maxAgeMillis > 0) {
						if (ageMillis < 0
								|| ageMillis > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}

					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The filename and playlist id are added only when they are not null, so receivers must treat
	 * both extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		// inform UI thread of the failure and the current status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static access lets other components read or replace the shared playlist without a service
	 * instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

}
