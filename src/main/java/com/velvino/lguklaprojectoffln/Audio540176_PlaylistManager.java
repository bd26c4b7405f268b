/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to in-process receivers through local broadcasts. A load reads a playlist file and
 * accepts it only if it is recent enough. An expand rebuilds the current playlist from four
 * string-array resources and can then save it. A save writes the current playlist to a file. Every
 * status change is kept in a field and also persisted in shared preferences, so the static query
 * methods can read progress without a service instance. The static current playlist is how results
 * pass between requests and other classes.
 */
package com.velvino.lguklaprojectoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velvino.lguklaprojectoffln.Playlist.PlaylistBuilder;
import com.velvino.lguklaprojectoffln.Playlist.PlaylistLoader;
import com.velvino.lguklaprojectoffln.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540176_PlaylistManager
extends IntentService
{
	private static final String ACTION_PREFIX = "com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_CANCEL_ALL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Extra keys use their own prefix, separate from the action prefix, so senders and receivers
	 * must use these exact constants.
	 */
	private static final String EXTRA_PREFIX = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_KEY = "com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread through setStatus and read in broadcasts and onDestroy; every
     * change is also persisted under PREFS_STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set, it is never cleared in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared by all requests and by other classes: a load or expand replaces it, and a save writes
	 * whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistLoader loader;

	static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
                                        null,
                                        context,
                                        Audio540176_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private Playlist loadPlaylist(final String filename,
                                  final long givenMaxAge)
	{
		Playlist playlist = null;
        // A new loader per call replaces any earlier one, so onDestroy and cancellation act only
        // on the latest load or save.
        loader = new PlaylistLoader();
		if (loader != null)
		{
            try
			{
                // The time is taken before loading, so the age below covers the interval from the
                // loader's timestamp to the start of this call.
                long timestamp = System.currentTimeMillis();
				this.loader.load(this, filename);

				// If the loader is still loading or saving, no status is set here and null is
				// returned, leaving the status at LOADING for the caller to test.
				if (!this.loader.isLoading() &&
					!this.loader.isSaving())
				{
                    // Example: max age 86400000 and a loader timestamp 1000 ms before the start
                    // give age 1000, which is FRESH; a loader timestamp after the start gives a
                    // negative age, which is STALE unless the max age is 0 or less.
                    long age = timestamp - this.loader.timestamp;
                    if (givenMaxAge <= 0l ||
                        (age >= 0l &&
                         age <= givenMaxAge))
                    {
					    playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
			}
			catch (FileNotFoundException e)
			{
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

    /**
     * Reads the persisted status, so the result may come from an earlier run of the service;
     * UNKNOWN is returned when nothing has been stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		if (preferences != null &&
			preferences.contains(PREFS_STATUS_KEY))
		{
            // valueOf throws IllegalArgumentException for an unrecognised stored name
			statusValue = PlaylistStatus.valueOf(
				preferences.getString(PREFS_STATUS_KEY, statusValue.name()));
		}
        return statusValue;
    }

    public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

    public Audio540176_PlaylistManager()
	{
		super("Audio540176_PlaylistManager");
	}

    static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    private void savePlaylist(final Playlist playlist,
                              final String filename)
	{
		boolean fileWritten = false;
		if (playlist != null &&
			filename != null &&
			!"".equals(filename))
		{
			// SAVING is set before the loader is made; onDestroy checks it and leaves the loader
			// alone while a save runs.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					fileWritten = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
        }
		// Any path that does not reach a completed save, including a null or empty filename or a
		// null playlist, ends as ERROR_SAVING with an error broadcast.
		if (!fileWritten)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
		}
	}

    /**
     * Keeps the field and the preferences in step; broadcastError reads the field, so setStatus
     * must run before it.
     */
    private void setStatus(final PlaylistStatus newStatus)
	{
        this.status = newStatus;
        writeStatus(PREFS_STATUS_KEY, newStatus);
	}

    private void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

    private void writeStatus(final String key,
                             final PlaylistStatus newStatus)
	{
		SharedPreferences preferences =
			getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the static readers see the new status as soon as
				// this returns.
				editor.commit();
			}
		}
	}

    private void broadcastError(final String filename,
                                final String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is sent as the reason for the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
        PlaylistStatus statusValue = readStatus(context);
		return statusValue == PlaylistStatus.EXPANDING;
	}

    static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		boolean result = false;
        PlaylistStatus statusValue = readStatus(context);
		if (statusValue != null)
		{
			result = (statusValue == PlaylistStatus.LOADING ||
					  statusValue == PlaylistStatus.EXPANDING);
		}
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		boolean result = false;
        PlaylistStatus statusValue = readStatus(context);
		if (statusValue != null)
		{
			result = (statusValue == PlaylistStatus.SAVING ||
					  statusValue == PlaylistStatus.EXPANDING);
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load is marked cancelled on destruction, but not while the status is SAVING, so a
		// running save is not flagged here.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isLoading() ||
			 this.loader.isSaving()))
		{
			this.loader.state = LoaderState.CANCELLED;
		}
		if (this.expander != null &&
			(this.expander.isRunning() ||
			 this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first so isLoadingOrExpanding is true for callers while the
				// load runs.
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day in milliseconds;
                // createLoadIntent always sends 0 instead.
                long givenMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                       86400000L);
				if (filename != null &&
					!"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, givenMaxAge);
					// A loader still busy or cancelled after loadPlaylist is reported as
					// CANCELLED_LOADING rather than as not loaded.
					if (cancelled ||
						(this.loader != null && (this.loader.isLoading() || this.loader.isCancelled())) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /*playlistId*/);
					}
					else if (loadedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before AudioService is told and before
						// the broadcast, so listeners that read getCurrentPlaylist see the new
						// one.
						Audio540176_PlaylistManager.currentPlaylist = loadedPlaylist;
						AudioService.onPlaylistLoaded(loadedPlaylist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, as set by
						// loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
						// loader had not finished.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null /*playlistId*/);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from whatever playlist the last load or expand left; with none,
                // the request ends as ERROR_EXPANDING and carries no id.
                Playlist oldPlaylist = currentPlaylist;
				Playlist playlist = null;
				if (oldPlaylist != null)
				{
                    String playlistId = oldPlaylist.id;
					// The four extras default to 0 when absent, and each is passed straight to
					// getStringArray.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check, so a save can be attempted;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filename) &&
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel received before this point ends the request at once, without
					// building anything or saving.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*filename*/, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new PlaylistBuilder(
								oldPlaylist.id, oldPlaylist.name);
							if (this.expander != null)
							{
								String[] filesArray = resources.getStringArray(filesId);
								String[] titlesArray = resources.getStringArray(titlesId);
								String[] descriptionsArray = resources.getStringArray(descriptionsId);
								String[] typesArray = resources.getStringArray(typesId);
                                // The new builder takes the old playlist's id, name and url, so
                                // the expanded playlist keeps the same identity.
                                this.expander.url = oldPlaylist.url;
								playlist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
														.build();
							}
						}
					}
					// The cancel check comes before the result check, so a build cancelled while
					// running is reported as CANCELLED_EXPANDING even if it produced a playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*filename*/, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, and the static playlist is
						// replaced only after that call.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio540176_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread right after the expanded
						// broadcast, so receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or
						// the error.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /*filename*/, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*filename*/, null /*playlistId*/);
				}
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save uses the static playlist as it is when this intent is handled, not as
                // it was when the intent was sent.
                Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else
			if (ACTION_CANCEL_ALL.equals(action))
			{
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent,
							  final int flags,
							  final int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// and builder while the worker is still busy with an earlier request.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL_ALL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// stopSelf ends the service; the cancel intent is still passed to super below and
				// queued, where onHandleIntent ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
