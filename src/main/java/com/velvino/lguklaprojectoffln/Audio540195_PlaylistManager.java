/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each phase is recorded
 * as a PlaylistStatus in private shared preferences, and each outcome is announced through local
 * broadcasts. Callers start the service with an ACTION_* intent and EXTRA_* values, and
 * onHandleIntent dispatches to load, expand or save. A playlist that is loaded or expanded
 * successfully is kept in a static field and handed to AudioService, so a load must come before an
 * expand or a save. Cancel intents are intercepted in onStartCommand on the main thread, which
 * flags and stops the current loader or builder.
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

public class Audio540195_PlaylistManager extends IntentService {
	private static final String STATUS_KEY 									= "STATUS";
	private static final String PREFERENCES_NAME 							= "com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager";
	public static final String ACTION_PREFIX 								= "com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.";
	public static final String ACTION_LOAD 									= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND 								= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE 									= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL 								= ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_ACTION_ERROR 						= ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED 					= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 				= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED 					= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED 					= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME 								= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 						= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID							= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID							= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID					= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID						= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING					= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID							= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS									= "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each service instance. The expand and save actions read it, and
	 * setLoadedPlaylist replaces it after a successful load or expand.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, read when a broadcast needs to report EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed, with the
	 * status set to match.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist.PlaylistLoader playlistLoader = new Playlist.PlaylistLoader();
		// The loader is published to the field before loading starts, so a cancel arriving in
		// onStartCommand can mark it CANCELLED mid-load.
		loader = playlistLoader;
		Playlist playlist = null;

		if (loader != null) {
			try {
				// The clock is read before the load, and age is measured from the loader's
				// timestamp. For example, with maxAge 86400000 and a file stamped 90000000 ms
				// earlier, age exceeds maxAge, so the result is STALE and null is returned.
				long timestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.timestamp;
					
					// A maxAge of 0 or less skips the age check. A negative age, meaning the file
					// is stamped in the future, counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Static, so other components can query progress without binding. It returns UNKNOWN when no
	 * status has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() { return ACTION_PREFIX; }
	static void setLoadedPlaylist(Playlist value) { loadedPlaylist = value; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	/**
	 * EXPANDING counts as both loading and saving in the checks below, because an expand may end
	 * with a save.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio540195_PlaylistManager() {
		super("Audio540195_PlaylistManager");
	}
	
	/**
	 * Sets max age 0, so a cached file of any age is accepted. An intent without this extra gets
	 * the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540195_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * A null playlist or a null or empty file name fails immediately with ERROR_SAVING. Otherwise
	 * the playlist is wrapped in a loader stored in the field, so onDestroy can see the save in
	 * progress.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try { 						
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}
			catch(IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every phase change goes through here, keeping the field and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus status) { 
		this.status = status;
		
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which phase failed, such as
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone when status is SAVING, while an active load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms (one day) when the caller gives no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked only after the load returns. It may come from the
					// service flag, the loader, or a builder from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before AudioService is told and the
								// broadcast goes out, so receivers calling getLoadedPlaylist see
								// the new one.
								Audio540195_PlaylistManager.setLoadedPlaylist(playlist);
								AudioService.onPlaylistLoaded(playlist);
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Reports why no playlist came back, for example STALE, NOT_FOUND or
							// ERROR_LOADING as set in loadPlaylist.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the held playlist and adds tracks read from four
				// string-array resources whose ids arrive as extras, each defaulting to 0.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist minPlaylist = getLoadedPlaylist();

				if (minPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = minPlaylist.id;
					int resourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int filesResId = resourceId;
					resourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int titlesResId = resourceId;
					resourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int descriptionsResId = resourceId;
					resourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int trackTypesResId = resourceId;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					final String fileName = filename;
					// Only an empty file name disables the save. A null name leaves it enabled,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, minPlaylist.id);
						return;
					}
					else if (minPlaylist != null) {
						Resources res = getResources();
						
						if (res != null) {
							// Assigned to the field before tracks are added, so a cancel from
							// onStartCommand can reach the builder during addTracks and build.
							expander = new Playlist.PlaylistBuilder(minPlaylist.id, minPlaylist.name);
							
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								Playlist.PlaylistBuilder builder = expander;
								builder.description = minPlaylist.description;
								builder.language = minPlaylist.language;
								builder.imageUrl = minPlaylist.imageUrl;
								builder.url = minPlaylist.url;
								// The four arrays are passed together as parallel per-track data:
								// file, title, description and type.
								Playlist.PlaylistBuilder expanderAfterUpdates = builder.addTracks(files, titles, descriptions, trackTypes);
								playlist = expanderAfterUpdates.build();
							}
						}
					}

					// A cancel that arrived while building takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while the
						// static field below receives the expanded one.
						AudioService.onPlaylistExpanded(minPlaylist);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio540195_PlaylistManager.setLoadedPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers get that first
						// and then a SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently held under the given file name. With none
				// held, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist loadedPlaylist = getLoadedPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is the only way to interrupt
		// work already running in onHandleIntent. The cancel intent is still passed to super, and
		// onHandleIntent ignores it later.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared in the code shown, so a later expand handled by this
			// instance also ends as CANCELLED_EXPANDING.
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
