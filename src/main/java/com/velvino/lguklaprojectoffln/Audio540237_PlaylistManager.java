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
 * IntentService that loads, expands and saves the single current playlist, handling one intent at
 * a time on its worker thread. CANCEL is acted on in onStartCommand instead, which runs on the
 * main thread and can flag work already in progress. The status is persisted to SharedPreferences
 * so the static helpers can read it without an instance.
 */
public class Audio540237_PlaylistManager extends IntentService {
	// Actions handled by this service
	private static final String ACTION_LOAD = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.action.CANCEL";

	// Local broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
	/**
	 * Extra key for the age limit. createLoadIntent always puts 0 (no limit); a LOAD intent
	 * without this extra gets one day.
	 */
	private static final String MAX_AGE = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences holding the status
	private static final String PLAYLIST_MANAGER_PROPERTIES_NAME = "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager";
	private static final String ENUM_STATUS_NAME = "STATUS";

	// Default maximum age of a loaded playlist
	private static final long MILLISECONDS_IN_DAY = 86400000L;

	/**
	 * Current status of the playlist - used to check to see what's going on
	 * with the Playlist Manager. Is it currently working on loading, expanding
	 * or saving the playlist? It could be in a error state, or it may be
	 * unused.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader class - used to do the dirty work in loading the playlist
	 * using the PlaylistLoader class to do the work for us
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander class - used to do the dirty work in expanding the playlist,
	 * using the PlaylistExpander class to do the work
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The Playlist Manager (indeed, as much is possible) can be cancelled when running,
	 * this is used to denote cancellation from elsewhere
	 */
	private volatile boolean cancelled;

	/**
	 * Current playlist - static in order to be accessible
	 * since only one playlist can be loaded at a time
	 * (static so that it is in sync for all instances of this IntentService)
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The local broadcast manager for when communications needs to take
	 * place - for example if playlist is loaded, or an error has taken place. 
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns the current playlist.  
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio540237_PlaylistManager() {
		super("Audio540237_PlaylistManager");
	}

	/**
	 * Matches the start of the action and broadcast strings, not the extra keys, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.velvino.lguklaprojectoffln.Audio540237.PlaylistManager.";
	}

	/**
	 * Read the status of the playlist from where it's stored
	 * 
	 * @param c The context to use - normally the actual context
	 * 
	 * @return The status that was retrieved from shared preferences,
	 * or UNKNOWN (if it can't be found). 
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// Reads the last committed status rather than the volatile field, so this gives the same
		// answer from any component, even after the service has stopped.
		SharedPreferences settings = c.getSharedPreferences(PLAYLIST_MANAGER_PROPERTIES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(ENUM_STATUS_NAME)) {
			// Values are only ever written from ps.name() in saveStatus. valueOf throws
			// IllegalArgumentException for a name that is no longer a PlaylistStatus constant.
			ps = PlaylistStatus.valueOf(settings.getString(ENUM_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	/**
	 * Tests to find out if the playlist is currently being expanded
	 * 
	 * @param c Context (ideally the actual one), used
	 * to read the status from shared preferences
	 * 
	 * @return True iff expanding
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests to find out if the playlist is currently being loaded or
	 * expanded
	 * 
	 * @param c Context (ideally the actual one)
	 * @return True if the playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests to find out if the playlist is currently being saved or
	 * expanded
	 * 
	 * @param c Context (ideally the actual one)
	 * @return True if the playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that, when started, will load the playlist as the passed filename.
	 * 
	 * @param c The context to use
	 * @param filename The filename of the playlist
	 * 
	 * @return An Intent that starts the IntentService and performs the load operation
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
								   null,
								   c,
								   Audio540237_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so these loads read the file however old it
		// is.
		intent.putExtra(MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the playlist as the passed filename.
	 * 
	 * @param filename The filename of the playlist
	 * @param maxAge The maximum age of the playlist (0 or less for no limit)
	 * 
	 * @return The loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before open, so the age is measured from the moment the load started.
				final long systemCurrentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If open was cancelled without throwing, null is returned and the status set by
				// the caller is left unchanged. If it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long lastModified;
					final long now;

					lastModified = loader.timestamp;
					now = systemCurrentTimeMillis;

					// Example: maxAge 86400000 and a file modified 90000000 ms ago gives time >
					// maxAge, so the file is STALE and nothing is read. A modification time in the
					// future makes time negative and also counts as stale. maxAge <= 0 skips the
					// check.
					final long time = now - lastModified;
					if (maxAge > 0 && (time < 0 || time > maxAge)) {
						// File was out-of-date
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException x) {
				// This must stay ahead of the IOException catch; FileNotFoundException is a
				// subclass, and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the playlist as the passed filename.
	 * 
	 * @param playlist The playlist to save
	 * @param filename The filename of the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is rejected before any loader is created; the error broadcast
		// then carries no filename when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so CANCEL and onDestroy act on this save loader rather
			// than an earlier one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException x) {
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Save the playlist status 
	 * 
	 * @param ps The PlaylistStatus object to store.
	 */
	private void setStatus(PlaylistStatus ps) {
		// The field is updated first because broadcasts read EXTRA_STATUS from it. Callers
		// therefore set the status before broadcasting.
		status = ps;
		saveStatus(ENUM_STATUS_NAME, ps);
	}

	/**
	 * Broadcasts an Intent when the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the status of the playlist in SharedPreferences, indexed by the passed name.
	 * 
	 * @param name The name of the object to store as the key
	 * @param ps Status to store
	 */
	private void saveStatus(String name, PlaylistStatus ps) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PROPERTIES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, ps.name()); 
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}		
	}

	/**
	 * Broadcasts an error given a filename that's been passed, or a playlist ID 
	 * 
	 * @param filename The filename (if valid)
	 * @param id The Playlist ID
	 */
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

	@Override
	public void onCreate() {
		super.onCreate();

		// Used to send local broadcasts to any listeners
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so an in-progress save runs to
		// completion.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				// cancel the loader if the service is destroyed, 
				// and loading/saving was taking place
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent != null) {
			// get the action from the Intent
			final String action = intent.getAction();
	
			// Each action first stores an in-progress status, so isLoadingOrExpanding and
			// isSavingOrExpanding see it while the work runs.
			if (ACTION_LOAD.equals(action)) {
				// Load requested
				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(MAX_AGE, MILLISECONDS_IN_DAY);
				Playlist playlist = null;
	
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// CANCEL can arrive on the main thread during the load, so any of the three
					// cancellation signals turns the result into CANCELLED_LOADING.
					if (!cancelled && 
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
	
						if (playlist != null) {
							// Broadcast the playlist loaded so any observers
							// know that the playlist has been loaded
							broadcastPlaylistLoaded(filename, playlist);
						} else {						
							// EXTRA_STATUS tells receivers why, for example STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand requested
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field; a playlist that becomes current later does not
				// affect this expansion.
				final Playlist thisPlaylist = currentPlaylist;
				if (thisPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = thisPlaylist.id;
					// Gets the resource ID of the files and titles of the tracks, for expanding the playlist
					// these MUST be string arrays
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					final	String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving. A null filename with the flag set
					// still reaches savePlaylist, which sets ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
														intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					} else if (thisPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Only id and title go to the constructor; the remaining metadata is
							// copied from the source playlist below.
							expander = new Playlist.PlaylistBuilder(thisPlaylist.id, thisPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
								expander.author		= thisPlaylist.author;
								expander.url			= thisPlaylist.url;
								expander.description		= thisPlaylist.description;
								expander.imageUrl			= thisPlaylist.imageUrl;
	
								playlist = expander.addTracks(files, titles,
																	   descriptions, trackTypes)
																   		.build();
							}
						}
					}

					// Checked after expand returns, because CANCEL or onDestroy may cancel the
					// expander while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {					
						if (playlist != null) {
							// AudioService receives thisPlaylist, the playlist before expansion.
							// broadcastPlaylistExpanded then makes the expanded result the current
							// playlist.
							setStatus(PlaylistStatus.EXPANDED);
							
							// Inform the Audio Service of the playlist
							AudioService.onPlaylistExpanded(thisPlaylist);
							
							// Broadcast the playlist expanded so any observers
							// know that the playlist has been expanded
							broadcastPlaylistExpanded(playlist);
							
							// Runs after the expanded playlist has become current, so the status
							// moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								// Save the playlist to permanent storage
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save requested
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this point; a null playlist ends in
				// ERROR_SAVING.
				final	Playlist playlist = currentPlaylist;
				final	String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
			 // get the action from the Intent
			 final String action = intent.getAction();
			 
			 // This runs on the main thread before the intent is queued, which is why the flags
			 // are volatile and cancellation reaches work already running. stopSelf stops the
			 // service even with intents still pending.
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
		// The CANCEL intent is still queued here; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Broadcasts an Intent when the playlist could not be loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an Intent when the playlist has been loaded, and makes it
	 * the current playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set just before the broadcast so receivers calling getCurrentPlaylist get this
			// playlist.
			currentPlaylist = playlist;
			AudioService.onPlaylistLoaded(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts an Intent when the playlist has been expanded, and makes
	 * the expanded playlist the current playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the one it was built from.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
