/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are handled at once in onStartCommand on the main thread, by flagging the
 * loader, the builder and the cancelled field. Each step records a PlaylistStatus both in a field
 * and in a private SharedPreferences file, so static helpers can read progress from other
 * components. Each outcome goes out as a LocalBroadcastManager intent carrying that status, a
 * filename or a playlist id. The static currentPlaylist holds the last loaded or expanded
 * playlist; SAVE and EXPAND act on it, so a load or setCurrentPlaylist must come first.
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

public class Audio540246_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand writes it on the main thread and the worker thread reads it
	 * in onHandleIntent and handleExpand.
	 */
	private volatile boolean			cancelled;
	/**
	 * Mirrors the last setStatus value; broadcasts copy it into EXTRA_STATUS, and onDestroy reads
	 * it to leave a save running.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Serves both reading in loadPlaylist and writing in savePlaylist, so it refers to whichever
	 * of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistBuilder	builder;
	private	LocalBroadcastManager		broadcastManager;

	/**
	 * Holds only the PREFS_KEY_STATUS entry, written by putStatusPref and read by readStatus.
	 */
	private static final	String PREFS_FILE_NAME = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager";
	private static final	String PREFS_KEY_STATUS = "STATUS";

	private static final	String ACTION_LOAD = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.action.LOAD";
	private static final	String ACTION_EXPAND = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.action.EXPAND";
	private static final	String ACTION_SAVE = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.action.SAVE";
	private static final	String ACTION_CANCEL = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.action.CANCEL";

	private static final	String BROADCAST_ACTION_PLAYLIST_LOADED = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final	String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final	String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final	String BROADCAST_ACTION_PLAYLIST_SAVED = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final	String BROADCAST_ACTION_ERROR = "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so they do not start with getPrefix().
	 */
	private static final	String EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
	private static final	String EXTRA_MAX_AGE_MILLISECS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final	String EXTRA_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
	private static final	String EXTRA_PLAYLIST_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";
	private static final	String EXTRA_FILES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
	private static final	String EXTRA_TITLES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final	String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final	String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final	String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance; load, expand and setCurrentPlaylist replace
	 * it, and the SAVE and EXPAND actions read it.
	 */
	private static Playlist		currentPlaylist = null;

	public Audio540246_PlaylistManager() {
		// The string names the IntentService worker thread.
		super("Audio540246_PlaylistManager");
	}

	public static String getPrefix(){
		return "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader is the object writing the file, so only a load is cancelled
		// here.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// A pending or running build is cancelled whatever the status.
		if((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder != null) {
					builder.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if(playlistFileName != null && !"".equals(playlistFileName)) {
					playlist = loadPlaylist(playlistFileName, maxAge);

					// Checked after loading so a cancel from any source overrides the result;
					// setStatus must come before broadcastError, which copies the status into the
					// intent.
					if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if(playlist != null) {
                        handlePlaylistLoaded(playlistFileName, playlist);
					} else {
						// Reached when loadPlaylist returned null, for example with STALE or
						// NOT_FOUND; that status travels in EXTRA_STATUS.
						broadcastNotLoaded(playlistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no loaded or expanded playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				handleExpand(intent);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		} //if intent != null
	} //onHandleIntent

	/**
	 * Needs a non-null playlist and a non-empty name. The loader field is replaced by one wrapping
	 * this playlist, which onDestroy leaves alone while status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException exc) {
					exc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void PlaylistExpanded(Playlist playlist) {
		// stash expanded playlist
		currentPlaylist = playlist;
		broadcastExpanded(playlist);
	}

	/**
	 * Stores the playlist before notifying AudioService and broadcasting, so anything calling
	 * getCurrentPlaylist then sees the new one.
	 */
	private void PlaylistLoaded(Playlist playlist, String fileName) {
		currentPlaylist = playlist;
		AudioService.onPlaylistLoaded(playlist);
		broadcastLoaded(fileName, playlist);
	}

    private void handlePlaylistLoaded(String playlistFileName, Playlist playlist) {
        if(playlist != null) {
            PlaylistLoaded(playlist, playlistFileName);
        }
    }

	/**
	 * The playlist id comes from currentPlaylist, not the intent; each resource id is 0 when its
	 * extra is absent.
	 */
	private void handleExpand(Intent intent) {
		Playlist playlist = currentPlaylist;
		if(playlist != null) {
            final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            Playlist expandedPlaylist = null;
            boolean savePlaylist = false;

            // A null filename also passes this test, and a requested save then ends in
            // ERROR_SAVING because savePlaylist rejects null.
            if (!"".equals(playlistFileName)) {
                savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (!cancelled) {
                expandedPlaylist = expandPlaylist(playlist, playlistId, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The builder can be cancelled from onStartCommand or onDestroy mid-build, so its flag
            // wins even if a playlist came back.
            if ((builder != null) && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    PlaylistExpanded(expandedPlaylist);
                }
                // Saving follows the EXPANDED broadcast, so the persisted status moves on to
                // SAVING, then SAVED or ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(expandedPlaylist, playlistFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

	/**
	 * Builds a new playlist with the same id and name, copies four descriptive fields, then adds
	 * tracks from four string-array resources; returns null only if getResources gives null.
	 */
	private Playlist expandPlaylist(Playlist playlist, String playlistId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;

		final Resources resources = getResources();
		if(resources != null) {
			builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			if (builder != null) {
				final String[] fileUrls = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(descriptionsResId);
				final String[] trackTypes = resources.getStringArray(trackTypesResId);

				builder.description = playlist.description;
				builder.author = playlist.author;
				builder.category = playlist.category;
				builder.version = playlist.version;
				expandedPlaylist = builder.addTracks(fileUrls, titles, descriptions, trackTypes).build();
			}
		}
		return expandedPlaylist;
	}

	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Read before load, so time spent reading the file does not count toward the age.
				long now = System.currentTimeMillis();

				loader.load(this, playlistFileName);

				// Returns null, with ERROR_LOADING if the read failed; the caller then chooses
				// between CANCELLED_LOADING and a not-loaded broadcast.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;

					// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
					// exceeds the limit, giving STALE and a null playlist; a future timestamp
					// gives a negative age and is STALE too.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException exc) {
				// FileNotFoundException extends IOException, so this clause must come first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREFS_KEY_STATUS, status);
	}

    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any following
                // broadcast.
                editor.commit();
            }
        }
    }

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFS_KEY_STATUS)) {
				String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}
	
	/**
	 * A null filename or id is left out; EXTRA_STATUS tells receivers which step failed or was
	 * cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends only the id; receivers get the playlist itself through getCurrentPlaylist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String playlistFileName) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(String playlistFileName, Playlist playlist) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String playlistFileName) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFileName);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they reflect the last value
	 * written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check, so the stored playlist is used however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio540246_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
