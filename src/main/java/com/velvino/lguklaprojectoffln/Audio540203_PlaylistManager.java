/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. It also stores a PlaylistStatus in shared preferences, so
 * other components can poll progress through the static getStatus helpers. onHandleIntent
 * dispatches on the action. LOAD reads a file through PlaylistLoader and checks its age; EXPAND
 * rebuilds the current playlist from resource string arrays and may then save it; SAVE writes the
 * current playlist. A static field holds the playlist between service instances. Cancel intents
 * are caught in onStartCommand on the main thread, which sets volatile flags that the worker
 * checks after loading or expanding.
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

public class Audio540203_PlaylistManager extends IntentService {
	/**
	 * Used both as the shared preferences file name and as the base of the action and broadcast
	 * names, so renaming it changes those names too.
	 */
	static final String PREFS_NAME = "com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager";

	private static final String ACTION_PREFIX = PREFS_NAME + ".action.";
	public  static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public  static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public  static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public  static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extras use their own prefix rather than one built from PREFS_NAME, so changing PREFS_NAME
	 * leaves extra keys unchanged.
	 */
	private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";
	// Load
	public  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	// Load, expand and save
	public  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// Expand
	public  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
	public  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Carried by PLAYLIST_LOADED, PLAYLIST_EXPANDED and some ERROR broadcasts.
	 */
	public static  final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Status of the playlist, passed with ERROR and PLAYLIST_NOT_LOADED broadcasts
	public  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Preferences key under which setStatus stores the status name that getStatus reads back.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio540203_PlaylistManager() {
        super("Audio540203_PlaylistManager");
    }

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit; an intent without this
	 * extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * fresh; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled
     * load leaves the status at LOADING for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist toPlay = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = timeNow - playlistLoader.timestamp;
					// With maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the result is STALE. A timestamp in the
					// future gives a negative age, which also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 ||age > maxAgeMillis)) {
						// Saved playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load the playlist from the file
						toPlay = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return toPlay;
	}

	/**
	 * Reads the persisted status, so callers outside this instance see the value written by the
	 * most recent setStatus; with no stored entry the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, status.name()));
			}
		}
		return status;
	}

	/**
	 * The returned prefix begins every action and broadcast name declared here.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio540203_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast; only a completed save sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String outputFile) {
		boolean saved = false;
		if (playlist != null && outputFile != null && !"".equals(outputFile)) {
    		setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, outputFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(outputFile);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
		}
	}

	/**
	 * Keeps an in-memory copy for broadcasts and persists the value for the static status queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus callers already see the new status
				// when the following broadcast arrives.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager, which exists only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// Marks an active loader cancelled unless a save is under way, so destroying the service
    	// does not abandon a save.
    	if (status != PlaylistStatus.SAVING
    	&& playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            	Playlist playlist = null;
            	if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so even a successfully loaded playlist is
					// discarded and reported as CANCELLED_LOADING.
					if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Not cancelled and no playlist: the status left by loadPlaylist (STALE,
						// NOT_FOUND or ERROR_LOADING) tells receivers why.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(i);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Read once into a local so a concurrent setCurrentPlaylist cannot change the
            	// source partway through expansion.
            	Playlist original = currentPlaylist;
            	if (original != null) {
            		String playlistId = original.id;
        			// All four resource ids must be supplied, because getStringArray throws
        			// Resources.NotFoundException for an id that names no array.
        			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			final String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// An empty filename disables saving; a null filename still passes this test,
        			// and savePlaylist then reports ERROR_SAVING.
        			final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, original.id);
        				return;
        			} else if (original != null) {
        				Resources res = getResources();
        				if (res != null) {
        					playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
        		        	if (playlistExpander != null) {
        		        		String[] files = res.getStringArray(filesResId);
        		        		String[] titles = res.getStringArray(titlesResId);
        		        		String[] descriptions = res.getStringArray(descriptionsResId);
        		        		String[] trackTypes = res.getStringArray(trackTypesResId);
        		        		playlistExpander.author = original.author;
        		        		playlistExpander.description = original.description;
        		        		playlistExpander.language = original.language;
        		        		playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
        		        	}
        				}
        			}
        			// Cancellation takes precedence over success, and any other failure to build a
        			// playlist becomes ERROR_EXPANDING.
        			if ((playlistExpander != null && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			} else if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
        				// AudioService receives the original playlist here, before
        				// broadcastPlaylistExpanded replaces currentPlaylist with the expanded
        				// one.
        				AudioService.onPlaylistExpanded(original);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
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
            	// If currentPlaylist is null, savePlaylist rejects it and reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Caught here because onHandleIntent processes queued intents one at a time, so a cancel
		// queued there would wait for the current work to finish. super still queues the intent,
		// and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistLoader != null) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
        	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before notifying AudioService and receivers so getCurrentPlaylist already
			// returns the new playlist when they react.
			currentPlaylist = playlist;
			AudioService.onPlaylistLoaded(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the original, so a later SAVE writes the expanded
			// version.
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}
}
