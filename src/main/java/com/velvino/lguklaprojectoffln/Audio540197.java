/*
 * Shows one fixed audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by starting it with action intents and following its
 * local broadcasts. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio540197_PlaylistManager, which passes the result through a static slot and
 * announces it by broadcast. Services are bound and receivers registered in onStart, and all are
 * released again in onStop. Shuffle and repeat modes live in shared preferences. Each row's
 * context menu sets a track as a system sound after a permission flow, shares text, manages the
 * download cache, or opens a track info dialog filled by background tasks.
 */
package com.velvino.lguklaprojectoffln;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Takes control-button clicks through onClick, and row taps and row context menus from
 * PlaylistAdapter, which reports them as playlist positions.
 */
public class Audio540197 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	// Request codes, also used as context menu group ids
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve as permission request codes in setAsSound and as context menu group ids,
	 * so onRequestPermissionsResult and onContextItemSelected switch on the same values.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_SHARE = 4;
	/**
	 * Used only as a context menu group id, never as a request code.
	 */
	private static final int TRACK_INFO = 6;
	/**
	 * Passed to startActivityForResult for the system write-settings screen and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The value -1 means not yet set; onCreate fills it from AppDefaults.getAppNameId, and the
	 * share actions pass it to AppDefaults.getAppName for their fallback text.
	 */
	int accentColor = -1;


	/**
	 * Reconciles the cache record of each playlist item with the file on disk and the player's
	 * state, off the main thread, and returns whether any record changed so onPostExecute can
	 * redraw the list. The activity field is not set by a constructor, so it must be assigned
	 * before execute, as doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio540197 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				// The first check decides whether cached files may count as usable; the second
				// decides whether queued items may start downloading.
				boolean streamingOnWifi = NetworkState.canUseCache();
				boolean purge = NetworkState.canDownload();

				if (activity.audioService != null)
				{
					// Play-state records are updated only when the service holds this same
					// playlist.
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, the item from AudioItem.empty()
					// stands in for the current item. The play-state branch below is entered only
					// together with currentPlaylist.
					AudioItem current = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int length = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop's cancel end a long scan
					// between items.
					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean playing = item.matches(current);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A complete record whose file is gone, or whose cache may not be
								// used, is marked incomplete; a downloaded but incomplete record
								// becomes complete when its file is usable and otherwise falls
								// back to NONE. Either correction counts as a change.
								if (cacheItem.complete)
								{
									if (!(streamingOnWifi && activity.cacheFileExists(uri)))
									{
										activity.cacheService.setItemComplete(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (streamingOnWifi && activity.cacheFileExists(uri))
									{
										activity.cacheService.setItemComplete(uri, true);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the record fetched above, after the
								// completeness fix.
								CacheItem.CacheState state = cacheItem.state;
								// A queued item starts downloading only when downloads are allowed
								// and it is a downloadable file, not a live stream; starting it
								// does not set changed.
								if (purge && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !playing))
								{
									// A record left at PLAYING or STREAMING for an item the
									// service is not playing from this playlist is set to STOPPED.
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// For the service's current item the record mirrors the player:
							// STREAMING or PLAYING while playing, PAUSED while paused. In any
							// other player state continue skips the item, so changed is not set
							// for it.
							if (currentPlaylist && playing)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// No audio service
					int length = activity.playlist.size();
					// Without an audio service only completeness is reconciled; play states stay
					// as they are.
					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.complete)
								{
									if (streamingOnWifi && activity.cacheFileExists(uri))
									{
										// A complete record with a usable file needs no change, so
										// the changed flag below is skipped.
										continue;
									}
									activity.cacheService.setItemComplete(uri, false);
								}
								else
								{
									// Records that are neither complete nor DOWNLOADED are left
									// alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (streamingOnWifi && activity.cacheFileExists(uri))
									{
										activity.cacheService.setItemComplete(uri, true);
									}
									else
									{
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			// Stays false when the playlist or the cache service is missing.
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task or an unchanged cache leaves the list as it is; otherwise every row
			// is redrawn, since any row may have changed.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				// Something has changed in the cache
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Class for intent receiver.
	 * <p>
	 * WARNING: do not change the visibility of this class to private.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the audio service's local broadcasts, registered in onStart; each one is dropped
		 * unless the service holds this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				// Ignore broadcasts from other playlists
				return;
			}
			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to hold the exact name of a PlaybackState constant; a
				// missing or unknown name makes it throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state)
				{
					// While a track prepares, the title shows the service's text, the pause button
					// replaces play, and the position resets to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// The title is cleared on stop unless it already shows the no-track text,
						// which then stays.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					}
					case Playing:
					{
						refreshOnPlay();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// While paused the current time blinks until a later state stops it.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws the rows so each row's play state follows the
				// service; recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The extra's value goes to the seek bar as is and is formatted by
					// TimeFormatter for the label, so it must use the same unit as getDuration,
					// which sets the bar's maximum.
					int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					logProgress();
				}
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showNowPlayingText();
				String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track message instead. A non-empty text arriving
				// while the service is stopped is blanked, unless the title currently shows the
				// no-track message.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the title as it is.
				String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitleText(text);
				}
			}
		}
	}


	/**
	 * Class for intent receiver.
	 * <p>
	 * WARNING: do not change the visibility of this class to private.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheSyncEnabled();
		}
	}


	/**
	 * Class for intent receiver.
	 * <p>
	 * WARNING: do not change the visibility of this class to private.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Class for intent receiver.
	 * <p>
	 * WARNING: do not change the visibility of this class to private.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles Audio540197_PlaylistManager's broadcasts. A loaded or expanded playlist is
		 * picked up from the manager's static slot, gets the current modes, and is handed to the
		 * list and, where it matches, to the audio service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The playlist was loaded
				boolean currentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Read before replacing the playlist, because getRepeatMode and getShuffleMode can
				// fall back to the playlist's own modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null result leaves the current playlist and view unchanged.
				Playlist loaded = Audio540197_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before the view refresh so the new playlist takes over the service's
					// cursor first.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Writes the loaded playlist back through the manager's SAVE action.
					savePlaylistFile();

					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshOnPlay();
					refreshPlaybackUi();
					logProgress();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCacheSyncEnabled();
				}
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist couldn't be loaded from file. Ask it to be (re-)expanded.
				expandPlaylist();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, but without saving, since expandPlaylist asks the manager
				// to save after expanding.
				boolean currentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio540197_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheSyncEnabled();
				}

				// The refresh spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING is acted on; valueOf throws if the status extra names no
				// PlaylistStatus constant.
				String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus id = PlaylistStatus.valueOf(status);
					switch (id)
					{
						case ERROR_EXPANDING:
						{
							// The playlist was not expanded
							hideRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resources need the manager to expand them; decides loading in onCreate
	 * and saving in onStop, and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needsRefresh;
	/**
	 * Asks for the first track to be played once both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is asked for before the menu exists; onCreateOptionsMenu shows it
	 * and clears it.
	 */
	private boolean progressPending;
	/**
	 * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied when
	 * dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	boolean trackInfoShowing; // Prevents the track info showing after reconfiguration
	/**
	 * A stream uri equal to this skips the stream info fetch; see differsFromLastHtml.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched for dialog 3; saved as a parcelable so the fetch can
	 * start again after recreation.
	 */
	AudioItem pendingTrackInfo;
	// Holds references to running download task
	TrackInfoTask trackInfoTask;
	/**
	 * Set from onToolbarSwatchReady and used as the control bar's background.
	 */
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitleText, kept even when the view is missing so it survives
	 * recreation and can be compared with the no-track text.
	 */
	private String statusText;

	/**
	 * Content of the track info dialog, written by fillTrackInfo, read by onPrepareDialog, and
	 * saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set when the cache service connects; every use checks for null or falls back to intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * All three receivers are registered here in onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The current playlist.
	 */
	private Playlist playlist;
	private CacheRequest progressTimer;
	private PlayerType podcastMode = PlayerType.STREAM;

	private int pendingRequestCode = -1; // Set if we are waiting for permission to be granted
	private int pendingRingtoneType = -1; // RingtoneManager.TYPE_xxx of the pending request
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The customized seekBar.
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily by the setters below; onStop nulls titleView and seekBar so the next use looks
	 * them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * True from bindService until onStop, so onStart does not bind a second time before the
	 * connection arrives; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindPending = false;
	/**
	 * Reset to -1 by whichever of onServiceConnected or refreshPlaylistView first runs with both
	 * the playlist and the service present.
	 */
	private int autoPlayTrack = -1; // Auto-play track from notification

	/**
	 * Kept until applyThemeColors runs at the end of onCreate; primaryColor keeps this value if no
	 * color is passed and no toolbar theme resolves.
	 */
	private int primaryColor = -0x20000001;
	private int secondaryColor = -0x20000001;

	/**
	 * One Toast is reused for every message from showToast.
	 */
	private Toast toast = null;

	private boolean showShareAction = true; // Show the share action in the app bar
	private boolean ringtoneAllowed = true; // Allow "Set as ringtone" in menu
	private boolean notificationAllowed = true; // Allow "Set as notification sound" in menu
	private boolean alarmAllowed = true; // Allow "Set as alarm sound" in menu
	private boolean shareAllowed = true; // Display sharing option in context menu

	private int displayRotation = -1;

	/**
	 * Example: "Audio" lower-cased gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean refreshOnPlay()
	{
		return true;
	}

	private static boolean showNowPlayingText()
	{
		return true;
	}

	private static boolean logProgress()
	{
		return false;
	}

	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	/**
	 * Class for service connection.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference, which may be null and is checked before
		// each use below. The playlists are then reconciled and any pending auto-play runs;
		// refreshPlaybackUi has already run by then, so the controls reflect the service before
		// that.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			logProgress();

			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// The player is paused
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it: when it is the same playlist the
				// activity adopts the service's instance, so the list shows the live cursor and
				// shuffle order; when it differs nothing is handed over. An empty or missing
				// service playlist is replaced by this one.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				if (autoPlayTrack >= 0)
				{
					// The requested track plays only if the service is stopped, or paused on
					// another playlist, so playback from this playlist is never restarted; the
					// request is consumed either way.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0); // Play the first track
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder's reference is dereferenced at once, so it must not be null here.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio540197_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			progressTimer = null;
			isCacheSyncEnabled();
		}
	};
	private boolean cacheBound;
	private boolean blinkOn = false;
	/**
	 * Each tick shows or hides the current time and flips blinkOn; stopBlinking makes the label
	 * visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshes the position once and posts itself again 1000 ms later while the service is
	 * playing; the chain ends once playback stops or the seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 shows as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					logProgress();
				}
			}
		}
	};


	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B" alone gives
	 * "Song (B)". With no title the uri is used instead, and it is not added twice. The result
	 * passes through R.string.listening_to unless the inner text is empty, which gives "".
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		String uri = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			uri = audioItem.uri;
			if (title != null && title.length() > 0)
			{
				nowPlayingText = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlayingText += " (";
					if (haveArtist)
					{
						nowPlayingText += artist;
						if (haveAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						nowPlayingText += album;
						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (audioItem.isRemote())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += uri;
				}
			}
			else if (uri != null && uri.length() > 0)
			{
				nowPlayingText = uri;
			}
		}
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

		return nowPlayingText;
	}


	/**
	 * Despite its name, ringtoneType carries the playlist position of the chosen track; the sound
	 * type comes from requestItem. Both are stored first so a permission answer arriving later can
	 * finish the job, and they are cleared once the job runs or is declined.
	 */
	private void setAsSound(int requestItem, int ringtoneType)
	{
		pendingRequestCode = requestItem;
		pendingRingtoneType = ringtoneType;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has already refused once, so an explanation is shown before
			// asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Request permission. pendingRequestCode is reset when the result arrives
								ActivityCompat.requestPermissions(Audio540197.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// Request permission immediately
				ActivityCompat.requestPermissions(Audio540197.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestItem);
			}
		}
		else
		{
			// Already granted
			switch (requestItem)
			{
				case REQUEST_SET_RINGTONE:
				{
					startRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_SET_NOTIFICATION:
				{
					startRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_SET_ALARM:
				{
					startRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio540197_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	/**
	 * The parent class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] list = getResources().getStringArray(R.array.activity_000_classes);
		return list;
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Updates the selected playlist on disk.
	 */
	private void savePlaylistFile()
	{
		// The playlist goes to the manager through its static slot, not the intent, so it must be
		// stored before startService.
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.action.SAVE",
				null, this, Audio540197_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540197_playlist.json");
		Audio540197_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * The write-settings screen returns no useful result code, so the permission is checked again
	 * with canWriteSettings. If it is now granted, setAsSound resumes with the stored request and
	 * may go on to ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					// User has granted permission
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						setAsSound(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					// Reset these so we don't process them if the user later sets the permission in system settings
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Handles the footer controls; ids without a branch do nothing.
	 */
	@Override
	public void onClick(View control)
	{
		if (control != null)
		{
			int id = control.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Hands this playlist to the service before the play intent; the track index
					// is the playlist's cursor, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// isCurrentPlaylistPlaying also proves audioService is not null here.
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Not playing this playlist, so only move the cursor
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Not playing this playlist, so only move the cursor
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes, persists the choice and shows a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}


	/**
	 * Context menu items carry the playlist position as their item id and the action as their
	 * group id, as set up in onCreateItemContextMenu. Handled groups return true; others go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Remembers the item and opens the progress dialog; onPrepareDialog for dialog 3 starts
		// the actual fetch.
		if (groupId == TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// Each sound type is gated by its own allowed flag. Without write-settings permission
			// the request goes through requestWriteSettingsPermission, and onActivityResult
			// resumes it.
			case REQUEST_SET_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setAsSound(REQUEST_SET_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setAsSound(REQUEST_SET_NOTIFICATION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
					}
				}
				break;
			}
			case REQUEST_SET_ALARM:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setAsSound(REQUEST_SET_ALARM, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
					}
				}
				break;
			}
			case REQUEST_SHARE:
			{
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// An item that yields no text is shared as a listening-to line naming
							// the app.
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11: // Download the item to the cache and play it
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Two separate codes from RequestCodes.next keep the play and load
						// PendingIntents distinct from each other.
						int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String title = audioItem.title;
						// The play intent carries the playlist id, the manager's action prefix and
						// a PendingIntent for the manager's LOAD action, and is fired by the cache
						// service once the download is done.
						Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
						if (current != null)
						{
							playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
								Audio540197_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
						}
						Intent loadIntent = Audio540197_PlaylistManager.createLoadIntent(this, "Audio540197_playlist.json");
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// With the cache service bound the request goes direct; otherwise the
							// same request is sent as a DOWNLOAD intent that starts the service.
							if (cacheService != null)
							{
								cacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: // Download the item to the cache
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: // Play the item
			{
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause the current item
			{
				// Pause and stop act only when this row is the current track of the playlist the
				// service holds; auto-resume is turned off first.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: // Stop the current item
			{
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: // Start the item over
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// The playing row seeks to 0 and its stored progress resets; any other row
					// only has its stored progress reset, which needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // Delete the item from the cache
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Without a bound cache service the delete goes out as a DELETE intent.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}


	/**
	 * Builds the screen, restores saved state, and picks where the playlist comes from: a load or
	 * expansion through the manager, or a direct build from resource arrays. Binding to the
	 * services happens later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio540197_activity_title);

		// The controls layout is inflated into the stub; the stub is hidden when nothing comes
		// back.
		ViewStub footer = (ViewStub) findViewById(R.id.music_controls);
		if (footer != null)
		{
			footer.setLayoutResource(R.layout.music_controls);
			footer.setInflatedId(View.NO_ID); // id will come from the included layout resource
			View view = footer.inflate();
			if (view == null)
			{
				footer.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		// The later code dereferences recyclerView without a null check, so the layout must
		// contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Improve performance if changes in content don't change layout size of RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppDefaults.getAppNameId(this);
		}
		boolean restoreTrackInfo;

		if (savedInstanceState != null)
		{
			// The info dialog is treated as restoring when it was showing or when a fetch was
			// still pending.
			restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = restoreTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null)
			{
				restoreTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title text is put back before any broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoreTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Read only on first creation, so recreating the activity does not auto-play the track
			// again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already busy, an expandable playlist is loaded from its file,
		// and a fixed one is built here and shown at once.
		if (!Audio540197_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540197_track_types, R.array.Audio540197_track_files);
			if (playlistExpandable)
			{
				// Attempt to load an existing playlist
				needsRefresh = true;
				// Example: with no track info dialog being restored, the limit is
				// DateUtils.DAY_IN_MILLIS, 86,400,000 ms; otherwise 0 is passed.
				long maxAge = (!trackInfoShowing && !restoreTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
				requestPlaylistLoad(maxAge);
			}
			else
			{
				// Expand playlist of fixed items
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// The id and ownerClassName match those in expandPlaylist.
				expander.id = "Audio540197/playlist_18";
				expander = expander.fromResources(this,
						R.array.Audio540197_track_files,
						R.array.Audio540197_track_titles,
						R.array.Audio540197_track_descriptions,
						R.array.Audio540197_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy and will broadcast its result; the flags are recomputed only on
			// a fresh start, as saved state has restored them otherwise.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio540197_track_types,
						R.array.Audio540197_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio540197_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// Volume keys then change the music stream volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 selects the toolbar theme's primary color.
		applyThemeColors(-1);
	}


	/**
	 * Builds dialog 2, which shows track info, and dialog 3, the progress dialog shown while info
	 * is fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing trackInfoShowing on OK or cancel keeps the dialog from
								// coming back after recreation.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								trackInfoShowing = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog so it is built anew
						// next time; with no task running, nothing is done.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}


	/**
	 * Places share in the app bar and keeps refresh only when needsRefresh is set. A refresh
	 * progress asked for before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Offers the menu only for valid positions. Every item uses the position as its id and the
	 * action code as its group, and the ringtone entry needs a device with phone capability.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem audioItem = playlist.getItem(pos);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(REQUEST_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(REQUEST_SET_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(REQUEST_SET_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(REQUEST_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Cancels any running info fetch; the service binding was already released in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// Always answers with the no-current-track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before the playlist is rebuilt.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.share:
			{
				String nowPlayingText = "";

				// The service's now-playing text is preferred whenever it has a track, even from
				// another playlist; otherwise the text is built from this playlist's current item,
				// with the app name as the last fallback.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor));
				}
				// Create intent to show the chooser dialog
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				result = true;
				break;
			}
			// result stays false for the shuffle items, so the item is also passed to the base
			// class.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
		}
		if (result || super.onOptionsItemSelected(item))
		{
			return true;
		}
		return false;
	}


	/**
	 * Saves the list position and current track each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();

		retainingConfig = false;
	}


	/**
	 * Fills dialog 2 from the saved info fields, or starts the right info fetch for dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View view;

		switch (id)
		{
			case 2: // Track info dialog
			{
				// Skipped unless info is meant to be shown and the dialog's view exists.
				if (!trackInfoShowing || trackInfoView == null)
				{
					return;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows its heading, line and text together when it has a
				// value, and hides all three when it does not.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Post to ensure layout completed
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out its text.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: // Getting track info dialog
			{
				final AudioItem audioItem = pendingTrackInfo;
				if (audioItem != null)
				{
					// A stream whose uri equals lastBadHtml skips the fetch and shows the dialog
					// without stream data; a null uri takes that path too.
					if (audioItem.type.isLiveStream())
					{
						if (differsFromLastHtml(audioItem.uri))
						{
							pendingTrackInfo = audioItem; // Restore this, as onPrepareDialog() may be called for other reasons
							StreamInfoTask task = new StreamInfoTask(new Audio540197_StreamInfoListener(this, audioItem));
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
						else
						{
							showTrackInfoDialog(audioItem, StreamInfo.empty());
						}
						return;
					}
					pendingTrackInfo = audioItem; // Restore this, as onPrepareDialog() may be called for other reasons
					TrackInfoListener listener = new Audio540197_TrackInfoListener(this, audioItem);
					// Assets are opened as file descriptors under the playlist's folder. Example:
					// folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or missing
					// folder leaves the uri as it is.
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String uri = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfo = null;
							if (handler != null)
							{
								// Posted so the dialog is not removed while it is still being
								// prepared; the info dialog opens without the file's tags.
								handler.post(new Audio540197_TrackInfoFallback(this, audioItem));
							}
						}
						return;
					}
					// Any other item has its info fetched from its uri.
					RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(audioItem.uri);
				}
				else
				{
					// With no pending item, the error runnable is posted rather than run while the
					// dialog is being prepared.
					if (handler != null)
					{
						// Can't find track
						handler.post(new Audio540197_TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}


	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, with repeat off
	 * as the default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedSubItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedSubItem != null)
				{
					checkedSubItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem checkedSubItem = subMenu.findItem(checkedId);
				if (checkedSubItem != null)
				{
					checkedSubItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * The request code is the sound-type code from setAsSound, and pendingRingtoneType holds the
	 * track position. A refusal does nothing, and the pending request is cleared in every case,
	 * including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Continue with pending operation
					startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Continue with pending operation
					startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Continue with pending operation
					startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}


	/**
	 * For an expandable playlist, an EXPANDED status triggers a fresh expansion and a SAVED status
	 * a reload accepting a file up to a day old; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio540197_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * The keys must match those read in onCreate exactly, "LastBad7Html" included. The scroll
	 * offset is captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	/**
	 * Binds the audio service with the START action and the cache service, and registers the three
	 * local receivers; onStop undoes each. The controls are refreshed before the connection
	 * arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		podcastMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's return value decides whether onStop will unbind the cache connection.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters every receiver. Cached views are dropped
	 * so they are looked up again after restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio540197_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindPending)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		stopBlinking();
	}


	/**
	 * A color of -1 leaves the controls background as it is; the text color is applied either way,
	 * with -1 again meaning the toolbar theme's primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Applies selected color to buttons.
	 *
	 * @param color The color to apply to the buttons. If {@code color == -1}, the
	 *              primary color of the toolbar theme is used.
	 */
	private void applyThemeColors(int color)
	{
		// The primary color tints play, pause, previous, next, the title and both time labels; the
		// secondary color, derived from the primary, tints the shuffle and repeat indicators.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}

		ImageView button;
		button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean enabled;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			enabled = Settings.System.canWrite(this);
		}
		else
		{
			enabled = true;
		}
		return enabled;
	}

	/**
	 * A missing telephony manager counts as having a phone, so only a reported phone type of NONE
	 * gives false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether or not it is
	 * actually playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}


	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks the path
	 * the cache service gives for it.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}


	/**
	 * Moves the cursor, then needs both a row item from the adapter and a service reference before
	 * sending PLAY for the position. When the connection has dropped, it binds again with the same
	 * intent, and onServiceConnected then refreshes the controls.
	 */
	private void playTrackAt(int pos)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", pos);

			startService(intent);

			titleView = null;
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this app;
	 * the answer arrives in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestItem, int ringtoneType)
	{
		pendingRequestCode = requestItem;
		pendingRingtoneType = ringtoneType;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds no playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist is not the new one itself, the new
				// playlist takes over its cursor, but only if it is the same playlist. For a
				// different playlist the method returns without handing it over, so the service
				// keeps playing whatever it has.
				if (audioPlaylist != newPlaylist)
				{
					if (!audioPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service playlist's cursor is reused if it points at the item being
					// played. Otherwise the item is looked up in the new playlist, first as an
					// item and then by uri. Example: old cursor -1 while the service plays an item
					// found at 5 in the new playlist gives 5; an item found nowhere gives -1, and
					// the cursor is left unchanged.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist records the player's state, which saveListState later stores.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, shuffling each when the
	 * mode is on, then updates the indicator and persists the choice under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Don't shuffle the service's playlist again if it holds the same tracks as this one
				boolean changed = playlist != null ? !audioPlaylist.isSameAs(playlist) : true;
				if (changed)
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPreferences3();
		if (prefs != null)
		{
			SharedPreferences.Editor sp = prefs.edit();
			if (sp != null)
			{
				sp.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before this method returns.
				sp.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * A named preferences file, separate from the per-activity file saveListState uses.
	 */
	private SharedPreferences getPreferences3()
	{
		return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on the service and the playlist, updates the indicator and persists it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPreferences3();
		if (prefs != null)
		{
			SharedPreferences.Editor sp = prefs.edit();
			if (sp != null)
			{
				sp.putString("REPEAT_MODE", repeatMode.name());
				sp.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * loadRepeatModePref returns OFF when nothing is stored, so the fallbacks below run only if no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Both indicators follow the stored modes.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Shuffle off shows the plain icon in the secondary color; shuffle on keeps the current icon
	 * and only switches to the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Off uses the plain icon in the secondary color; one-track uses the repeat-one icon and
	 * all-tracks the plain icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * valueOf throws if the stored text is not a ShuffleMode name; nothing stored gives
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		SharedPreferences prefs = getPreferences3();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * valueOf throws if the stored text is not a RepeatMode name; nothing stored gives OFF.
	 */
	private Playlist.RepeatMode loadRepeatModePref()
	{
		SharedPreferences prefs = getPreferences3();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * A null url counts as not differing, so no stream fetch starts for it.
	 */
	private boolean differsFromLastHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}


	/**
	 * Fills the track info dialog fields from the item and the stream metadata.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamInfo info)
	{
		// Stream data is used only when it is not the shared empty instance. The title then
		// becomes the item title, a blank line and the song title, and the stream field holds five
		// lines: status, current and unique listeners, peak, maximum and bitrate. Artist, album
		// and year are always cleared here, so those sections stay hidden.
		String shoutcast;
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
					: audioItem.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	// The steps of a track info result that the listener and fallback helpers take on the main thread.
	void clearInfoTask() { trackInfoTask = null; }
	void clearPendingInfoItem() { pendingTrackInfo = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	/**
	 * Clears the task references at once, then posts the dialog swap to the main thread: the
	 * progress dialog goes, the fields are filled, the scroll resets and dialog 2 is shown.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3); // "Getting track info..."
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					differsFromLastHtml(audioItem.uri);
				}
			});
		}
	}


	/**
	 * Refreshes progress bar etc. (Show progress bar, time compared to duration, enable buttons etc.)
	 */
	private void refreshPlaybackUi()
	{
		// Finds the seek bar anew on each call. With no service, or a service on another playlist,
		// everything resets to the no-track state. Otherwise the bar's range, position, times and
		// buttons follow the service, and a seek listener is attached.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the view is unknown, nothing
					// was shown yet, or the no-track message is showing.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second position updates while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only for this playlist; the time label follows
						// the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Resets the seek bar and time label to the start.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks up the time label once and reuses it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Records the text first so statusText stays current even when the view is not found.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Asks the manager to load the playlist file, limited by maxAgeMillis; it answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.action.LOAD",
				null, this, Audio540197_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540197_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Starts expanding the fixed tracks into a new playlist.
	 */
	private void expandPlaylist()
	{
		// Stores an empty playlist with the same id and modes in the manager's static slot, then
		// sends the resource ids to expand and asks for a save afterwards. The answer comes as
		// PLAYLIST_EXPANDED or ERROR, either of which hides the spinner shown here.
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540197.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio540197_PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio540197/playlist_18";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio540197_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540197_track_files);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540197_track_titles);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540197_track_descriptions);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540197_track_types);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540197_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}


	/**
	 * Shows progress as the refresh item's expanded action view.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			// Menu not created yet; show progress once it is
			progressPending = true;
		}
	}


	/**
	 * Collapses the refresh progress and drops any pending request to show it.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}


	/**
	 * Creates the adapter once, with this activity as every listener, and afterwards only swaps
	 * its playlist. The saved scroll position is restored, and then a pending auto-play runs if
	 * the service is connected. Together with onServiceConnected, this means whichever of the
	 * playlist or the service arrives last starts the auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio540197));
		}
		else
		{
			// RecyclerView and its adapter already exist, so only replace the playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isSameAsCurrent = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrent))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
			{
				return;
			}
			else
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isSameAsCurrent = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrent))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}


	/**
	 * Stores the first fully visible row, 0 when there is none, with the playlist's player state
	 * and cursor; restoreListScrollPosition reads back only the row.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor sp = prefs.edit();
				if (sp != null)
				{
					sp.putInt("listIndex", index);

					if (playlist != null)
					{
						sp.putString("playerState", playlist.playerState.name());
						sp.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sp.commit();
				}
			}
		}
	}


	/**
	 * Scrolls to the saved row, or the top when none was saved.
	 */
	private void restoreListScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}


	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}


	/**
	 * Makes the time label visible again so blinking never leaves it hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Exactly one of play and pause is visible; pause shows only when the item is active and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean audioItemActive)
	{
		boolean playing = audioItemActive && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Checks in order for mounted external storage, a playlist, a valid item, a file rather than a
	 * live stream, and phone capability for ringtones, with a toast for each failure. It then asks
	 * SetRingtoneService to set the sound, whose answer comes to SetRingtoneReceiver.
	 */
	private void startRingtoneService(int itemIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Device has no phone capability, so a ringtone can't be set
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Playlist not initialized
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the description of RingtoneManager.TYPE_xxx as a string
	 *
	 * @param ringtoneType The RingtoneManager.TYPE_xxx to display as a string
	 * @return String containing type
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		// Callers in this class pass only the three types below; any other value throws.
		int result;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				result = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(result);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id it
	 * receives.
	 */
	private void showPermissionDialog(String rationaleMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationaleMessage)
				.setPositiveButton(R.string.ok, clickListener)
				.setNegativeButton(R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Empty or null text is ignored; otherwise the shared toast is updated and shown.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
}
