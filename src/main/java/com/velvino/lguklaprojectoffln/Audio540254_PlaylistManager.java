/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * request at a time, and reports each outcome to the app as a local broadcast. Each step's status
 * is written to SharedPreferences, so the static is...() helpers can query progress without a
 * service instance. The loaded playlist lives in the static currentPlaylist, which the load and
 * expand paths replace and AudioService is told about. Expanding and saving both work on that
 * shared playlist, so a load or setCurrentPlaylist must come first. Cancel intents are acted on in
 * onStartCommand on the main thread, setting flags that the worker checks once its current step
 * returns.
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

public class Audio540254_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts are built on PACKAGE_PREFIX and extras on EXTRA_PREFIX, so senders
	 * and receivers must use these exact strings; getPackagePrefix exposes only the first.
	 */
	private static final String PACKAGE_PREFIX = "com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.";
	/**
	 * The preferences file holds a single key, KEY_STATUS, whose value is a PlaylistStatus
	 * constant name written by saveStatus.
	 */
	private static final String PREFERENCES_NAME = "com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD_PLAYLIST = new StringBuilder().append(PACKAGE_PREFIX).append("action.LOAD").toString();
	private static final String ACTION_EXPAND_PLAYLIST = new StringBuilder().append(PACKAGE_PREFIX).append("action.EXPAND").toString();
	private static final String ACTION_SAVE_PLAYLIST = new StringBuilder().append(PACKAGE_PREFIX).append("action.SAVE").toString();
	private static final String ACTION_CANCEL = new StringBuilder().append(PACKAGE_PREFIX).append("action.CANCEL").toString();

	private static final String EXTRA_FILENAME = new StringBuilder().append(EXTRA_PREFIX).append("extra.FILENAME").toString();
	private static final String EXTRA_MAX_AGE_MILLISECS = new StringBuilder().append(EXTRA_PREFIX).append("extra.MAX_AGE_MILLISECS").toString();
	private static final String EXTRA_STATUS = new StringBuilder().append(EXTRA_PREFIX).append("extra.STATUS").toString();
	private static final String EXTRA_PLAYLIST_ID = new StringBuilder().append(EXTRA_PREFIX).append("extra.PLAYLIST_ID").toString();
	private static final String EXTRA_FILES_RES_ID = new StringBuilder().append(EXTRA_PREFIX).append("extra.FILES_RES_ID").toString();
	private static final String EXTRA_TITLES_RES_ID = new StringBuilder().append(EXTRA_PREFIX).append("extra.TITLES_RES_ID").toString();
	private static final String EXTRA_DESCRIPTIONS_RES_ID = new StringBuilder().append(EXTRA_PREFIX).append("extra.DESCRIPTIONS_RES_ID").toString();
	private static final String EXTRA_TRACK_TYPES_RES_ID = new StringBuilder().append(EXTRA_PREFIX).append("extra.TRACK_TYPES_RES_ID").toString();
	private static final String EXTRA_SAVE_AFTER_EXPANDING = new StringBuilder().append(EXTRA_PREFIX).append("extra.SAVE_AFTER_EXPANDING").toString();

	private static final String BROADCAST_PLAYLIST_LOADED = new StringBuilder().append(PACKAGE_PREFIX).append("broadcast.PLAYLIST_LOADED").toString();
	private static final String BROADCAST_PLAYLIST_SAVED = new StringBuilder().append(PACKAGE_PREFIX).append("broadcast.PLAYLIST_SAVED").toString();
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = new StringBuilder().append(PACKAGE_PREFIX).append("broadcast.PLAYLIST_NOT_LOADED").toString();
	private static final String BROADCAST_PLAYLIST_EXPANDED = new StringBuilder().append(PACKAGE_PREFIX).append("broadcast.PLAYLIST_EXPANDED").toString();
	private static final String BROADCAST_ERROR = new StringBuilder().append(PACKAGE_PREFIX).append("broadcast.ERROR").toString();

	/**
	 * Static so it outlives each service instance and can be read through the static accessors;
	 * the load and expand broadcasts set it, and the expand and save paths read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * The only assignment is in onStartCommand for a cancel intent; the load and expand branches
	 * read it.
	 */
	private volatile boolean cancelled;

	public Audio540254_PlaylistManager() {
		super("Audio540254_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the timestamp check, so any readable file is accepted
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio540254_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore timestamp
		return intent;
	}

	/**
	 * Returns the playlist only when the read succeeds and its age fits; otherwise it returns null
	 * and leaves the reason in status. Example: now = 1,000,000 and a file timestamp of 900,000
	 * give an age of 100,000, which is FRESH under the 86,400,000 default. A future timestamp
	 * gives a negative age and STALE. A maxAgeMillis of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before the read, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled read leaves the status at LOADING and returns null. A failed read
				// gives ERROR_LOADING and null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAgeMillis = now - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status instead of the field, so it works from any context. It returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * Keeps the in-memory field and the persisted value in step; broadcasts read the field and
	 * outside callers read the preferences.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(KEY_STATUS, playlistStatus);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
	}

	/**
	 * True while a load or expand request is in progress, judged only from the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// don't stop a playlist that is being saved
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above, which is spared
		// while a save is running.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set before any checks, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86,400,000 ms (24 hour) default applies only when the extra is absent;
				// createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING.
					// Otherwise a null playlist means STALE, NOT_FOUND or ERROR_LOADING, and that
					// status travels in the not-loaded broadcast.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails at once, without attempting a read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expanding needs a playlist already in currentPlaylist; without one the request
				// ends as ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist existingPlaylist = currentPlaylist;
				String playlistId = null;
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves after expanding only when the extra is true and the filename is not
					// empty. A null filename still reads the extra, and then savePlaylist rejects
					// it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (!cancelled) {
						if (existingPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the existing id and name and copies
								// description, author, category and version, so the expanded
								// playlist keeps the same metadata. The tracks come from the four
								// resource arrays.
								playlistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = existingPlaylist.description;
									playlistExpander.author = existingPlaylist.author;
									playlistExpander.category = existingPlaylist.category;
									playlistExpander.version = existingPlaylist.version;
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						// A cancel that arrived before building ends the request here with no
						// expanded broadcast.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					}
					// Catches a cancel from onStartCommand or onDestroy that hit the builder while
					// it was running.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							// Order matters: the status becomes EXPANDED, AudioService is
							// notified, then broadcastPlaylistExpanded replaces currentPlaylist,
							// and only then is the new playlist optionally saved.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(existingPlaylist);
							broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
	 * broadcast. Success returns early after SAVED and the saved broadcast, and an IOException
	 * drops to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a cancel can reach it; onDestroy leaves it alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
					// fall through to broadcastError below
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist and AudioService are updated before the broadcast is sent, so
			// receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			refreshPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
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

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell a stale file from a missing or unreadable
		// one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always set just before this call, so it names the failure or cancel. The
		// filename identifies load and save errors, and the playlist id identifies expand errors.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Tells AudioService about a newly loaded playlist; called only from broadcastPlaylistLoaded.
	 */
	private static void refreshPlaylist(Playlist playlist) {
		AudioService.onPlaylistLoaded(playlist);
	}

	/**
	 * Replaces the shared playlist directly, without a broadcast or a status change.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
