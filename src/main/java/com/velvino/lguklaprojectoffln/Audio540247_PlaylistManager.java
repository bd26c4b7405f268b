/*
 * Handles load, expand, save and cancel requests for playlists, one queued intent at a time on the
 * IntentService worker thread. A load reads a file through PlaylistLoader and checks its age; on
 * success the result becomes the static current playlist and AudioService is told. An expand
 * builds a new playlist from four string-array resources through PlaylistBuilder, keeping the
 * current playlist's id, and can save it afterwards. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, which the static helpers read back for other
 * components. A cancel arrives on the main thread through onStartCommand and sets flags that the
 * worker checks between steps; outcomes go out as local broadcasts.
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
 * An IntentService that loads, expands and saves playlists on a worker thread
 * and reports the outcome through local broadcasts.
 */
public class Audio540247_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with other classes through
	 * getCurrentPlaylist; EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The four volatile fields are written by onStartCommand and onDestroy on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age limit, so the one-day default in
	 * onHandleIntent never applies to intents built here.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.LOAD", null, context, Audio540247_PlaylistManager.class);
		result.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns null when the playlist is missing, unreadable, too old, cancelled or failed. The
	 * status is set to match, except on cancel, where it stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when the load
				// started rather than when it finished.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms before
					// now, the age exceeds the limit and the status becomes STALE; a timestamp in
					// the future gives a negative age, which is also STALE.
					long ageMillis = now - this.loader.timestamp;
					if (maxAgeMillis <= 0
						|| (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException f) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusValue = null;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusValue);
		}

		return result;
	}

	/**
	 * The status methods in this class open their preferences under the same text without the
	 * trailing dot and do not call this method.
	 */
	public static String getPrefsName() {
		return "com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.";
	}

	/**
	 * The name given to super becomes the name of the worker thread.
	 */
	public Audio540247_PlaylistManager() {
		super("Audio540247_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, and onCreate runs before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is only cancelled when no save is in progress, so a file write through the
		// loader is not cut short; the builder is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.builder != null) {
			if (this.builder.isPending() || this.builder.isRunning()) {
				this.builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast; an IOException from the write reaches the same tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename is rejected before any loader is created.
				if (filename == null || (filename != null && "".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist builtPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked even when a playlist came back, so a cancelled load
				// never replaces the current playlist or reaches AudioService.
				if (this.cancelled
					|| (this.loader != null && this.loader.isCancelled())
					|| (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (builtPlaylist != null) {
					if (builtPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before AudioService and the receivers
						// are told, so anything they read through getCurrentPlaylist is already
						// the new one.
						setCurrentPlaylist(builtPlaylist);
						AudioService.onPlaylistLoaded(builtPlaylist);
						broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name());
					broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion always starts from the current playlist; without one it fails with no
				// playlist id in the error.
				Playlist sourcePlaylist = getCurrentPlaylist();
				String sourcePlaylistId = null;
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each resource id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not resolve.
				int filesResId = intent.getIntExtra(
					"com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
					"com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
					"com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
					"com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
					"com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
				// Only an empty filename turns saving off; a null one passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean shouldSaveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (!this.cancelled) {
					Playlist playlistToExpand = sourcePlaylist;

					if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder reuses the source's id, name, creation time and owner
							// class, so the expanded playlist keeps the source's id.
							this.builder = new Playlist.PlaylistBuilder(
								playlistToExpand.id, playlistToExpand.name);
							if (this.builder != null) {
								String[] mFiles = resources.getStringArray(filesResId);
								String[] mTitles = resources.getStringArray(titlesResId);
								String[] mDescriptions = resources.getStringArray(descriptionsResId);
								String[] mTypes = resources.getStringArray(trackTypesResId);

								builder.created = playlistToExpand.created;
								builder.ownerClassName = playlistToExpand.ownerClassName;

								Playlist newPlaylist = builder.addTracks(
									mFiles, mTitles, mDescriptions, mTypes)
									.build();
								if (newPlaylist != null) {
									expandedPlaylist = newPlaylist;
								}
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				// Catches a builder.cancel() from onStartCommand that arrived while the tracks
				// were being built.
				if ((this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the source playlist, before the current playlist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs after the EXPANDED broadcast, so its SAVED or ERROR_SAVING
					// status replaces EXPANDED.
					if (shouldSaveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}

			} else if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.SAVE".equals(action)) {
				// The status is set before the current playlist is read; savePlaylist sets SAVING
				// again if its checks pass.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
	 * waiting behind queued work; the intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels a pending or running loader
			// or builder as well.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates both the field used for broadcasts and the persisted copy read by the static
	 * helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, which is acceptable on the worker thread, so the
				// stored status is current before any broadcast that follows.
				ed.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra comes from the field, so each caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last step written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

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
}
