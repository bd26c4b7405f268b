/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through a local broadcast, and records its progress in shared preferences. Load reads a
 * file through Playlist.PlaylistLoader and checks its age against a limit; on success the playlist
 * becomes the static currentPlaylist and AudioService is notified. Expand builds a new playlist
 * from the current one plus string-array resources named by intent extras, replaces
 * currentPlaylist, and can then save it. Cancel intents are caught in onStartCommand, on the
 * calling thread, so they can flag the loader or builder that is already running. Static helpers
 * let other components read the stored status.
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

public class Audio540191_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value written to preferences; error and not-loaded broadcasts send its name
	 * so receivers can tell why the work failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; nothing here clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; load, expand and setCurrentPlaylist write it,
	 * and save and expand read it.
	 */
	private static Playlist currentPlaylist;
	private static final String broadcastPrefix = "com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.";
	static final String SAVED_PLAYLIST = broadcastPrefix + "PLAYLIST_SAVED";
	static final String LOADED_PLAYLIST = broadcastPrefix + "PLAYLIST_LOADED";
	static final String LOADING_ERROR_BROADCAST = broadcastPrefix + "ERROR";
	static final String NOT_LOADED_PLAYLIST = broadcastPrefix  + "PLAYLIST_NOT_LOADED";
	static final String EXPANDED_PLAYLIST = broadcastPrefix  + "PLAYLIST_EXPANDED";
	static final String actionPrefix = "com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.action.";
	private static final String extraPrefix = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
	private static final String FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	private static final String TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	private static final String SHARED_PREFS_KEY = "com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager";
	private static final String STATUS_SHARED_PREF = "STATUS";
    static final String FILENAME = extraPrefix + "FILENAME";
    private static final String SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String STATUS = extraPrefix + "STATUS";
	private static final String actionLoad = actionPrefix + "LOAD";
	private static final String actionExpand = actionPrefix + "EXPAND";
	private static final String actionSave = actionPrefix + "SAVE";
	private static final String actionCancel = actionPrefix + "CANCEL";

    /**
     * Extra key for the age limit; a value of zero or below turns the staleness check off.
     */
    private static final String MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";

	/** default 24 hours */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";

    public static String getPrefix() {
        return "com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.";
    }

    public Audio540191_PlaylistManager() {
		super("Audio540191_PlaylistManager");
	}

	static Intent createLoadIntent(Context context,
                                          String filename) {
		Intent intent = new Intent(actionLoad, null, context, Audio540191_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// Zero disables the age check, so a file of any age is accepted.
		intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null unless the file was read, was not cancelled or failed, and is fresh enough; the
	 * status it sets tells the caller which case happened, and a cancelled load leaves the status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// With a limit of 86,400,000 and a file saved 25 hours earlier, the age is
					// 90,000,000, which is over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also stale.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled() && loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Keeps the field and the stored copy in step; other components only ever see the stored copy
	 * through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_SHARED_PREF, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call right after this one sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_SHARED_PREF)) {
			String str = settings.getString(STATUS_SHARED_PREF, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(str);
		}
		return ret;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(LOADING_ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, status.name());
		if (filename != null) {
			i.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(SAVED_PLAYLIST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails before any loader is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						// currentPlaylist is assigned before AudioService and the broadcast are
						// told, so a receiver that calls getCurrentPlaylist gets the new playlist.
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedPlaylistIntent = new Intent();
								loadedPlaylistIntent.setAction(LOADED_PLAYLIST);
								loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								AudioService.onPlaylistLoaded(playlist);
								loadedPlaylistIntent.putExtra(FILENAME, filename);
								loadedPlaylistIntent.putExtra(PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedPlaylistIntent);
							}
						} else {
							// Reached when loadPlaylist returned null without a cancel; status
							// then holds STALE, NOT_FOUND or ERROR_LOADING.
							Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction(NOT_LOADED_PLAYLIST);
							loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylistIntent.putExtra(STATUS, status.name());
							loadedPlaylistIntent.putExtra(FILENAME, filename);
							broadcastManager.sendBroadcast(loadedPlaylistIntent);
						}
					}
				}
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy of the static, so the whole expand works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					int filesresid = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesresid = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsresid = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder takes the current playlist's id and name, and the
								// lines below copy its descriptive fields, so the expanded
								// playlist keeps them.
								expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {
									String[] files_array = res.getStringArray(filesresid);
									String[] titles_array = res.getStringArray(titlesresid);
									String[] descriptions_array = res.getStringArray(descriptionsresid);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.category = playlistToExpand.category;
									expander.language = playlistToExpand.language;
									playlist = expander.addTracks(files_array, titles_array, descriptions_array, trackTypes).build();
								}
							}
						}
					}
					// Checked after build because a cancel from the main thread can arrive while
					// addTracks runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlistToExpand);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(EXPANDED_PLAYLIST);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							// Saving runs on the same worker thread after the expanded broadcast,
							// so receivers get EXPANDED before SAVED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				// Saves whatever the static holds; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (actionCancel.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader and stores it in the field, so cancel and onDestroy can
	 * reach it. Every path ends in either SAVED with a saved broadcast or ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for bad arguments or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel requests must interrupt the worker, so they are handled before queueing
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, so the flags are set while the worker may still be
			// inside a load or expand. The cancel intent is still queued and reaches the empty
			// branch in onHandleIntent.
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or builder still running.
				stopSelf();
			}
		}
		// The base class queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast path has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING; in any other status, a loader that
		// is still loading or saving is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A builder still pending or running is told to stop.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
