/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each request's outcome as a local broadcast, and records progress as a status kept both
 * in a field and in SharedPreferences, so the static queries can read it without a service
 * instance. A load reads a file through Playlist.PlaylistLoader and rejects it if it is too old.
 * An expand rebuilds the current playlist through Playlist.PlaylistBuilder from four string-array
 * resources, then may save it. A save writes whatever playlist was last loaded or expanded. A
 * cancel intent is acted on in onStartCommand on the main thread, which flags the shared loader or
 * builder that the worker thread is using.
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

public class Audio540152_PlaylistManager extends IntentService
{
	/**
	 * Name of the private SharedPreferences file that holds the status under the key "STATUS",
	 * written by saveStatus and read by getStatus.
	 */
	private static final String pref = "com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager";

	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD =
		"com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
		"com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
		"com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.action.EXPAND";
	/**
	 * Package-visible, unlike the other actions, so other classes can build a cancel intent for
	 * this service.
	 */
	static final String ACTION_CANCEL =
		"com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
		"com.velvino.lguklaprojectoffln.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";

	/**
	 * Resource ids of the string arrays that an expand request reads; an expand needs all four.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and these fields carry cancellation between the two.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio540152_PlaylistManager()
	{
		super("Audio540152_PlaylistManager");
	}

	/**
	 * Builds a Intent to load in the background a playlist from a file.
	 * 
	 * @param context
	 *            Activity context to be used when constructing the Intent
	 * @param filename
	 *            The name of the file to load.
	 * @return An Intent suitable for sending to the Intent Service.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540152_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	}

	/**
	 * Returns null when the file is missing, unreadable, too old, or the load was cancelled or
	 * interrupted. The status shows which case happened, except that cancel leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Kept in the field rather than a local so that onStartCommand can mark it cancelled while
		// load is still running.
		fileHandler = new Playlist.PlaylistLoader();

		if (fileHandler != null)
		{
			try
			{
				// The time is taken before the load, then compared with the timestamp the loader
				// read from the file.
				long now = System.currentTimeMillis();

				fileHandler.load(this, filename);

				// Not currently interrupted?
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
				{
					// Not too old?

					long diff = now - fileHandler.timestamp;

					// Example: maxAge 1000, now 5000, file timestamp 3500 gives diff 1500, which
					// exceeds 1000, so the status is STALE. A timestamp later than now gives a
					// negative diff and is also STALE.
					if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);

					}
					else
					{
						playlist = fileHandler.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

					}

				}
				else if (fileHandler.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before its parent IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return playlist;

	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;

	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus myStatus = getStatus(context);

		return myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING;

	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus myStatus = getStatus(context);

		return myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING;

	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;

		// The status read here persists after the service is destroyed, so it stays at whatever
		// value setStatus last wrote.
		SharedPreferences preferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// valueOf throws if the stored text is not a constant name; saveStatus only ever
				// writes status.name().
				myStatus =
					PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));

			}

		}

		return myStatus;

	}

	public static String getPreferencesName()
	{
		// Adds a trailing dot; the preferences file itself is opened without the dot.
		return pref + ".";

	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;

	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;

	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// This default applies only when the extra is absent, and createLoadIntent always
				// puts 0.
				long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING in an error
				// broadcast.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// expander may still hold the builder from an earlier expand handled by this
					// same instance, so its cancel state also blocks the load.
					if (!cancelled && (fileHandler == null || (!fileHandler.isCancelled())) &&
						(expander == null || (!expander.isCancelled())))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast is sent, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								AudioService.onPlaylistLoaded(playlist);

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);

							}

						}
						else
						{
							// Not cancelled but no playlist: loadPlaylist has already set the
							// reason in status.
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);

						}

					}
					else
					{
						// The error broadcast carries CANCELLED_LOADING as its status and the
						// filename, but no playlist id.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand works on the static current playlist; if none is loaded, it ends at
				// ERROR_EXPANDING with an error broadcast that has no filename or id.
				Playlist original = currentPlaylist;

				Playlist playlist = original;

				String oldId = null;

				boolean saveAfterExpanding = false;

				if (playlist != null)
				{
					oldId = playlist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename also passes this test, so saving can be requested with no
					// name; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Was the cancel action received while collecting the intent data? If so don't create
					// the expander and expand the playlist, just bail out.

					if (cancelled)
					{
						playlist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, original.id);

						return;

					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Stored in the field so a cancel can reach it during the build; the
							// builder keeps the original id and name, and the folder is copied
							// just below.
							expander =
								new Playlist.PlaylistBuilder(original.id,
									original.name);

							if (expander != null)
							{
								String[] filesArray = resources.getStringArray(filesResId);

								String[] titlesArray = resources.getStringArray(titlesResId);

								String[] descriptionsArray = resources.getStringArray(descriptionsResId);

								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								expander.folder = original.folder;


								playlist =
									expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();

							}
							else
							{
								playlist = null;

							}

						}
						else
						{
							playlist = null;

						}

					}

					// Checked after the build, because a cancel can arrive while the tracks are
					// being added.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, oldId);

					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the original playlist, not the expanded one.
						AudioService.onPlaylistExpanded(original);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);

						}

						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);

					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, oldId);

					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever the last load or expand left in currentPlaylist; if that is null,
				// the save reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}

		}

	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader wraps the playlist for writing and sits in the shared field, so onDestroy
			// can see a save in progress.
			fileHandler = new Playlist.PlaylistLoader(playlist);

			if (fileHandler == null)
				return;

			try
			{
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}

		// Reached on a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);

	}

	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as it is now, so every caller sets the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);

		broadcastManager.sendBroadcast(intent);

	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field supplies the status for this instance's broadcasts, and the persisted copy
		// serves the static queries.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(pref, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so a getStatus call that follows it returns the new
				// value.
				editor.commit();

			}

		}

	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the request that is running.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Nothing in this class resets the flag, so any later request handled by this
				// instance sees it as set.
				cancelled = true;

				if (fileHandler != null)
				{
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				}

				if (expander != null)
				{
					expander.cancel();

				}

				// Stopping the service leads to onDestroy, which also cancels a loader or builder
				// that is still active.
				stopSelf();

			}

		}

		// The cancel intent is still queued as usual, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a write already under way is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null &&
			(fileHandler.isLoading() || fileHandler.isSaving()))
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();

	}

}
