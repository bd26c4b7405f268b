/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each status
 * change goes through setStatus, which keeps it in a volatile field and also in a private
 * SharedPreferences file that the static isLoading, isSaving and isExpanding helpers read back. A
 * load stores its result in the static lastPlaylist. An expand reads that playlist, builds a
 * fuller one from string-array resources and replaces it. A save writes lastPlaylist to a file. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the service, the
 * loader and the builder, and the worker checks these flags before it reports a result.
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

public class Audio540159_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is used only when a load
	 * intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set true by a cancel request in onStartCommand. It is checked before load or expand results
	 * are broadcast.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value that setStatus persisted. Its name is sent in EXTRA_STATUS by error
	 * and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/*
	 * Last loaded or expanded playlist, shared across service instances.
	 */
	private static Playlist lastPlaylist;

	public Audio540159_PlaylistManager() {
		super("Audio540159_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager.";
	}

	/**
	 * Reads the same preferences file and "STATUS" key that writeStatusPref writes, and returns
	 * UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		final String prefString = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = null;
		prefs = cw.getSharedPreferences(prefString, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setLastPlaylist(final Playlist lastPlaylist) {
		Audio540159_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Creates an Intent that starts this service to load the playlist with the
	 * given filename, without any limit on the age of the saved playlist.
	 * 
	 * @param context
	 *            A Context from which this Intent can be started.
	 * @param filename
	 *            The name of the file to load.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio540159_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check, because loadPlaylist compares ages only when
		// maxAgeMillisecs is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only on the FRESH path. Otherwise it sets STALE, NOT_FOUND or
	 * ERROR_LOADING and returns null. If the loader reports itself cancelled, it returns null and
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {

		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				final long currTime = System.currentTimeMillis();
				loader.load(this, filename);
	
				if (loader.isCancelled() == false && loader.isCancelled() == false) { // not
																	// cancelled
																	// or
																	// cancelling
					final long ageMillisecs = currTime - loader.timestamp;
	
					// Example: if maxAgeMillisecs is 86,400,000 and the saved timestamp is
					// 90,000,000 ms before currTime, the age exceeds the limit, the status becomes
					// STALE and null is returned. A negative age, from a timestamp later than
					// currTime, is treated as stale too.
					if (maxAgeMillisecs > 0L) {
						if ((ageMillisecs < 0L)
								|| (ageMillisecs > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
	
							return pl;
						}
					}
	
					pl = loader.getPlaylist(this);
	
					setStatus(PlaylistStatus.FRESH);
	
				}
	
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Updates the in-memory status and the persisted one together, so broadcasts and readStatus
	 * agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		writeStatusPref("STATUS", status);
	}

	/**
	 * EXPANDING makes isSaving, isLoading and isExpanding all return true.
	 */
	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = Audio540159_PlaylistManager.readStatus(cw);
		
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Saves the given playlist into the given file and broadcasts the result.
	 * 
	 * @param pl
	 *            The playlist to save.
	 * @param filename
	 *            The name of the file into which to save the playlist.
	 * @see #broadcastSaved(String)
	 * @see #broadcastError(String,String)
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		// Rejects a null playlist and a null or empty filename. The error broadcast leaves out the
		// filename when it is null.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(pl);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Stop any running load or expansion; a save in progress is left to
		 * finish.
		 */

		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The builder is cancelled whatever the status, while the loader is left alone during
		// SAVING.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// The status becomes LOADING before the filename is checked, so an empty name
				// moves it on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

					// Results are reported only if neither the service, the loader nor the builder
					// carries a cancel flag. Otherwise the load ends as CANCELLED_LOADING with an
					// error broadcast.
					if (!cancelled
							&& ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (pl != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The new playlist is stored in lastPlaylist and passed to
							// AudioService before the loaded broadcast is sent.
							lastPlaylist = pl;
							AudioService.onPlaylistLoaded(pl);

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist pl = lastPlaylist;

				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String id = pl.id;
					// All four resource ids default to 0 when an extra is missing.
					// Resources.getStringArray throws NotFoundException for id 0.
					final int filenamesRes = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesRes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped when the filename is empty or the flag is absent. A null
					// filename passes this test, and savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist p = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						p = null;
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources r = getResources();

						if (r != null) {
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);

							if (expander != null) {
								String[] fs = r.getStringArray(filenamesRes);
								String[] ts = r.getStringArray(titlesRes);
								String[] ds = r.getStringArray(descriptionsRes);
								String[] ty = r.getStringArray(trackTypesRes);


								// The four arrays are handed to addTracks together, and build()
								// yields the expanded playlist p.
								p = expander.addTracks(fs, ts, ds, ty).build();
							}
						}
					}

					// After the build, only the builder's own cancel flag is checked here, not the
					// service's cancelled flag.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the original playlist pl, while lastPlaylist
							// and the broadcast use the expanded p.
							AudioService.onPlaylistExpanded(pl);

							if (p != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								lastPlaylist = p;

								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

								broadcastManager.sendBroadcast(expandedIntent);
							}

							// The save runs on the same worker thread. The status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a second
							// broadcast follows the expanded one.
							if (saveAfterExpanding) {
								savePlaylist(p, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves lastPlaylist, not a playlist carried in the intent. savePlaylist sets
				// SAVING again once its inputs pass.
				setStatus(PlaylistStatus.SAVING);

				final Playlist pl = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Tells receivers that the file was written and names it.
	 */
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Includes the current status name so receivers can tell failures apart. Filename and id are
	 * added only when they are non-null, so callers pass null to leave them out.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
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
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore sets
	 * the flags while the worker may still be busy with an earlier request. The cancel intent is
	 * still passed to super, and onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service also leads to onDestroy, which flags the loader and builder
				// again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Uses the same file name as readStatus. commit() writes synchronously, so the new value is
	 * readable as soon as this returns.
	 */
	private void writeStatusPref(final String key, final PlaylistStatus value) {
		final String prefString = "com.velvino.lguklaprojectoffln.Audio540159.PlaylistManager";
		SharedPreferences prefs = null;
		SharedPreferences.Editor editor = null;

		prefs = getSharedPreferences(prefString, Context.MODE_PRIVATE);

		if (prefs != null) {
			editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
