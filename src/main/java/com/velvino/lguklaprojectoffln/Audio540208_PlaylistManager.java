/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * request at a time, and reports each outcome through local broadcasts. Each step writes a
 * PlaylistStatus both to a field and to SharedPreferences under "STATUS", so the static query
 * methods can read progress from any context. The loaded or expanded playlist lives in a static
 * field that expand and save requests read, so a load (or setCurrentPlaylist) has to come first
 * for them to have anything to work on. Cancel requests are caught in onStartCommand on the main
 * thread, where they set a flag and cancel the active loader or builder.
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

public class Audio540208_PlaylistManager extends IntentService{
	/**
	 * SharedPreferences file holding the status name; saveStatus writes it and getStatus reads it.
	 */
	static final String PREFS_NAME = "com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager";

	public static final String ACTION_PREFIX =
			"com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX =
			"com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.";
			public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
			public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
			public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
			public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
			public static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "broadcast.ERROR";


			/**
			 * Unlike the action and broadcast prefixes, this one has no Audio540208 segment, so
			 * receivers must use these constants rather than deriving extra keys from
			 * ACTION_PREFIX.
			 */
			public static final String EXTRA_PREFIX =
					"com.velvino.lguklaprojectoffln.PlaylistManager.";
					public static final String EXTRA_STATUS = 
					EXTRA_PREFIX + "extra.STATUS";
					public static final String EXTRA_FILENAME = 
					EXTRA_PREFIX + "extra.FILENAME";
					public static final String EXTRA_MAX_AGE_MILLISECS = 
					EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
					public static final String EXTRA_PLAYLIST_ID = 
					EXTRA_PREFIX + "extra.PLAYLIST_ID";
					public static final String EXTRA_FILES_RES_ID = 
					EXTRA_PREFIX + "extra.FILES_RES_ID";
					public static final String EXTRA_TITLES_RES_ID = 
					EXTRA_PREFIX + "extra.TITLES_RES_ID";
					public static final String EXTRA_DESCRIPTIONS_RES_ID = 
					EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
					public static final String EXTRA_TRACK_TYPES_RES_ID = 
					EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
					public static final String EXTRA_SAVE_AFTER_EXPANDING = 
					EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

					/**
					 * Volatile because onStartCommand and onDestroy run on the main thread while
					 * onHandleIntent runs on the worker thread, and all of them touch these
					 * fields.
					 */
					private volatile PlaylistStatus status;
					private volatile Playlist.PlaylistLoader loader;
					private volatile Playlist.PlaylistBuilder expander;
					/**
					 * Set only by onStartCommand and not cleared in this class, so once set, every
					 * later load or expand in the same service instance reports cancellation.
					 */
					private volatile boolean cancelled;
					/**
					 * Static, so it outlives a single service instance within the process; load,
					 * expand and setCurrentPlaylist replace it.
					 */
					private static Playlist currentPlaylist;
					private LocalBroadcastManager broadcaster;

					static Intent createLoadIntent(
							Context context, String filename) {
						Intent intent = new Intent(
								ACTION_LOAD,null,context, Audio540208_PlaylistManager.class);
						intent.putExtra(EXTRA_FILENAME, filename);
						// A max age of 0 turns off the staleness check, because loadPlaylist tests
						// maxAgeMillis > 0; without this extra onHandleIntent would use 86,400,000
						// ms (24 h).
						intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
						return intent;
					}

					/**
					 * Returns null when the file is stale, missing, unreadable, cancelled or
					 * reported an error. Only a thrown exception or a reported error picks an
					 * error status here. A stale file sets STALE, and a cancelled load leaves the
					 * caller's LOADING status in place.
					 */
					private Playlist loadPlaylist(String filename,
							long maxAgeMillis) {
						Playlist playlist = null;
						PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
						loader = new Playlist.PlaylistLoader ();
						if (loader != null) {
							try {
								// Captured before load, so the time spent reading the file does
								// not count toward the age.
								long now = System.currentTimeMillis();
								loader.load(this, filename);
								if (!loader.isCancelled() && !loader.hasFailed()) {
									// Example: timestamp 90,000 ms before now with a max of 60,000
									// gives age 90,000, which is STALE; a timestamp ahead of now
									// gives a negative age, also STALE.
									long age = now - loader.timestamp;
									if (maxAgeMillis > 0
											&& (age < 0
											|| age > maxAgeMillis)) {
										// too old
										setStatus(PlaylistStatus.STALE);
									}
									else {
										playlist = loader.getPlaylist(this);
										setStatus(PlaylistStatus.FRESH);
									}
								}
								else if (loader.hasFailed()) {
									errorStatus = PlaylistStatus.ERROR_LOADING;
								}
							}
							catch (FileNotFoundException x) {
								errorStatus =
										PlaylistStatus.NOT_FOUND;
							} 
							catch (IOException x) {
								x.printStackTrace();
								errorStatus =
										PlaylistStatus.ERROR_LOADING;
							}
						}
						// A stale result keeps errorStatus at UNKNOWN, so the STALE status set
						// above is not overwritten.
						if (playlist == null && errorStatus != PlaylistStatus.UNKNOWN)
							setStatus(errorStatus);
						return playlist;
					}

					/**
					 * Returns UNKNOWN when the key is absent; valueOf throws
					 * IllegalArgumentException if the stored string is not an enum constant name.
					 */
					static PlaylistStatus getStatus(ContextWrapper context) {
						PlaylistStatus status = PlaylistStatus.UNKNOWN;
						SharedPreferences prefs = context.getSharedPreferences(
								PREFS_NAME, Context.MODE_PRIVATE);
						if (prefs != null && prefs.contains("STATUS")) {
							String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
							status = PlaylistStatus.valueOf(name);
						}
						return status;
					}

					public static String getActionPrefix() {
						return ACTION_PREFIX;
					}
					static void setCurrentPlaylist(Playlist playlist) {
						currentPlaylist = playlist;

					}

					public Audio540208_PlaylistManager() {
						// The name passed to IntentService names its worker thread.
						super("Audio540208_PlaylistManager");
						status = PlaylistStatus.UNKNOWN;
					}

					/**
					 * Success returns early; a null or empty filename, a null playlist or an
					 * IOException all fall through to ERROR_SAVING and an error broadcast.
					 */
					private void savePlaylist(Playlist playlist, String filename) {
						if (playlist != null 
								&& filename != null 
								&& !"".equals(filename)) {
							setStatus(PlaylistStatus.SAVING);
							// Replaces the shared loader field, so onDestroy and a cancel request
							// see the save loader rather than an earlier load loader.
							loader = new Playlist.PlaylistLoader(playlist);
							if (loader != null) {
								try {
									loader.save(this, filename);
									setStatus(PlaylistStatus.SAVED);
									broadcastPlaylistSaved(filename);
									return;
								} 
								catch (IOException x) {
									x.printStackTrace();
								}
							}
						}
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}

					/**
					 * Field first, then preferences, so the EXTRA_STATUS in later broadcasts and
					 * the value other components read agree.
					 */
					private void setStatus(PlaylistStatus status) {
						this.status = status;
						saveStatus("STATUS", status);
					}

					private void broadcastPlaylistSaved(String filename) {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
					}

					private void saveStatus(String key, PlaylistStatus status) {
						SharedPreferences prefs = getSharedPreferences(
								PREFS_NAME, Context.MODE_PRIVATE);
						if (prefs != null) {
							SharedPreferences.Editor editor = prefs.edit(); 
							if (editor != null) {
								editor.putString(key,status.name());
								// commit writes synchronously on the worker thread, so the new
								// status is stored before the next step runs.
								editor.commit();
							}
						}
					}
					/**
					 * EXTRA_STATUS comes from the status field, so callers set the status before
					 * calling this.
					 */
					private void broadcastError(String filename, String playlistId) {
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ERROR);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						if (filename != null)
							intent.putExtra(EXTRA_FILENAME, filename);
						if (playlistId != null)
							intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcaster.sendBroadcast(intent);
					}

					static Playlist getCurrentPlaylist() {

						return currentPlaylist;
					}

					static boolean isExpanding(ContextWrapper context) {

						return getStatus(context) == PlaylistStatus.EXPANDING;
					}

					static boolean isLoadingOrExpanding(ContextWrapper context) {
						PlaylistStatus status = getStatus(context);
						return status == PlaylistStatus.LOADING 
								|| status == PlaylistStatus.EXPANDING;
					}

					static boolean isSavingOrExpanding(ContextWrapper context) {
						PlaylistStatus status = getStatus(context);
						return status == PlaylistStatus.SAVING 
								|| status == PlaylistStatus.EXPANDING;
					}

	@Override
					public void onCreate() {
		 super.onCreate();
		// Every broadcast uses broadcaster, and onCreate runs before any onHandleIntent, so it is
		// ready for the first request.
		broadcaster = LocalBroadcastManager.getInstance(this);

					}

	@Override
					public void onDestroy() {
		// A save in progress is not interrupted; otherwise a pending or running loader is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning()) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();

		super.onDestroy();
					}

	@Override
					protected void onHandleIntent(Intent intent) {
		
		Playlist resultPlaylist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports busy for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else {
					resultPlaylist =
							loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation sources sends the request to
					// CANCELLED_LOADING, even when a playlist was read.
					boolean loadingCancelled = (loader != null && loader.isCancelled());
					boolean expandingCancelled = (this.expander != null && this.expander.isCancelled());
					if (!cancelled && !loadingCancelled && !expandingCancelled ) {
						if (resultPlaylist != null) {
							if (resultPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before AudioService is notified and the broadcast goes
								// out, so both can read getCurrentPlaylist.
								currentPlaylist = resultPlaylist;
								AudioService.onPlaylistLoaded(resultPlaylist);
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
								
								broadcaster.sendBroadcast(resultIntent);
							}
							return;
						} 
						else {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(resultIntent);
						}
						return;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} 

			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist, so expanding needs an earlier load or
				// setCurrentPlaylist.
				final Playlist inputPlaylist = currentPlaylist;
				
				if (inputPlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = inputPlaylist.id;
					// All four resource ids are needed; an absent extra yields 0, and
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, in which case savePlaylist later reports
					// ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					Playlist expandedPlaylist = null;
					if (!cancelled) {
						if (inputPlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);

								if (expander != null) {


									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions =  res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// The builder takes only id and name, so the other metadata is
									// copied over from the input playlist.
									expander.description = inputPlaylist.description;
									expander.author = inputPlaylist.author;
									expander.category = inputPlaylist.category;
									expander.imageUrl = inputPlaylist.imageUrl;
									expandedPlaylist =
											this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					// only notify if expansion not cancelled
					if (this.expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the input playlist, not the expanded one, and
							// is called before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(inputPlaylist);

							if (expandedPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the current playlist means a later ACTION_SAVE writes
								// the expanded version.
								currentPlaylist = expandedPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcaster.sendBroadcast(resultIntent);
							}
							// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
							// first and then SAVED or an error.
							if (savePlaylistAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else { //returned null
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Set before the input is checked; savePlaylist sets SAVING again once its checks
				// pass.
				setStatus(PlaylistStatus.SAVING);
				final Playlist inputPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(inputPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	
						
					}

	@Override
					public int onStartCommand(Intent intent, int flags, int startId) {
						// onStartCommand runs on the main thread as soon as the intent arrives,
						// unlike onHandleIntent, which waits behind the current request, so a
						// cancel takes effect during a load or expansion in progress.
						if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
							cancelled = true;
							if (loader != null)
								loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
							if (expander != null)
								expander.cancel();
							// stopSelf asks the service to stop whatever requests are still
							// queued.
							stopSelf();
						}
						// The cancel intent is still passed on and queued, and onHandleIntent
						// ignores it when it comes up.
						return super.onStartCommand(intent, flags, startId);
					}


}
