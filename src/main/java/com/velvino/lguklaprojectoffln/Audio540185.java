/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService keeps per-track
 * download records. Loading and expansion run in a separate playlist manager service, which
 * answers with local broadcasts; PlaylistManagerReceiver takes the new playlist and hands it to
 * the audio service through syncServicePlaylist. Playback state comes back through
 * AudioServiceReceiver broadcasts and the once-a-second progressUpdater, which drive the seek bar,
 * time labels, play/pause buttons and a blinking time view while paused. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters, so code running
 * between them checks audioService for null. Shuffle and repeat modes are kept in a named
 * preferences file, and those stored values take priority over the playlist's own.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Audio540185 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;

	private int toolbarColor;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. shareActionEnabled separately decides whether the
	 * toolbar share action is kept in onCreateOptionsMenu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * titleBlinker flips this on each tick. It holds the visibility to apply on the next tick, so
	 * the current-time view alternates between shown and hidden while playback is paused.
	 */
	private boolean titleVisible = false;

	/**
	 * True when the track resources can be expanded by the playlist manager service. It decides
	 * whether onRestart looks for a newer playlist and whether onStop saves the playlist. It
	 * survives recreation through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the playlist and the service exist. onCreate sets it to
	 * false, and refreshList or onServiceConnected clears it after the first attempt.
	 */
	private boolean autoPlayOnLoad;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Set when startRefreshSpinner runs before the refresh menu item exists. onCreateOptionsMenu
	 * starts the spinner once it has found the item. The flag survives recreation.
	 */
	private boolean progressPending = false;
	/**
	 * Decides whether the refresh menu item is kept. It follows playlistExpandable and is saved
	 * across recreation.
	 */
	private boolean refreshNeeded = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the
	 * track-info dialog updates, run on the main thread after the current call returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays at -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Static, so one checker is shared by every instance. isParentReachable asks it about this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// track to start once the service and playlist are ready
	private int autoPlayTrack = -1;

	/**
	 * Reused by showToast, so a new message replaces the text of the visible toast instead of
	 * stacking another one.
	 */
	private Toast toast = null;

	// theme-derived colors for the player controls
	private int primaryColor = -0x20000001;
	/**
	 * secondaryColor tints inactive shuffle and repeat indicators, and primaryColor tints active
	 * ones and the main controls. applyThemeColors overwrites both, first making secondary equal
	 * to primary.
	 */
	private int secondaryColor = -0x20000001;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// audio service variables
	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound only once
	 * onServiceConnected runs. onStart checks both so it does not bind twice, and onStop unbinds
	 * when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Non-null only between onStart and onStop, while it is registered with broadcastManager.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * On connect it takes the service from ServiceBinder.serviceRef, refreshes the seek bar and
	 * reconciles playlists. If the service has an empty playlist, it adopts this one. If its
	 * playlist isSameAs this one, the local copy is replaced by the service's object, so both
	 * refer to one playlist. Pending auto-play runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioService = (AudioService)((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			
			// Runs before the playlists are reconciled, so the controls first show whatever the
			// service was already doing with a matching playlist.
			updateSeekBar();

			if (audioService != null)
			{
				// Brings back the paused blinking when the service is already paused on this
				// playlist at connect time.
				if (isCurrentPlaylistPlaying())
					if (audioService.getState() == AudioService.PlaybackState.Paused)
						startTitleBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist myServicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this playlist, with start index
				// 0 and auto-resume off.
				if (myServicePlaylist == null || myServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					// After this assignment the activity and the service share one Playlist
					// object, so index and state changes made by either side are seen by the list
					// adapter, which is reset to the same object.
					if (playlist.isSameAs(myServicePlaylist))
					{
						playlist = myServicePlaylist;
						
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						// reset the adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(myServicePlaylist);
					}
				}

				// A track from the launch intent plays only when that interrupts nothing: the
				// service is stopped, or paused on a different playlist. Either way the request is
				// used up, so a later reconnect does not play it again.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad)
				{
					// This path starts track 0 without the stopped-or-paused check that
					// refreshList applies to the same flag.
					int startTrack = 0;
					playTrack(startTrack);
					autoPlayOnLoad = false;
				}
			}
			// The indicators are refreshed even without a playlist. They use the saved modes, or
			// the service's modes as a fallback.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag changes here. audioService keeps its reference until onDestroy sets
		// it to null.
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	// audio cache service variables
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheRequest pendingDownload;
	/**
	 * On connect it first calls switchToFile with the shared cache file name and then
	 * requestMergeAndDelete with this screen's own cache file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchToFile("audio_cache.dat");

			String cacheFileName = "Audio540185_cache.dat";

			audioCacheService.requestMergeAndDelete(cacheFileName);
		}

		// Disconnect only drops pendingDownload. cacheServiceBound keeps its value until onStop
		// unbinds.
		public final void onServiceDisconnected(ComponentName componentName)
		{
			pendingDownload = null;
		}
	};

	/**
	 * BlinkTimer runs this runnable repeatedly while started. Each run applies titleVisible to the
	 * time view and then flips it. It does nothing until currentTimeView has been looked up.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Set in onCreate from AppDefaults.getAppNameId and passed to AppDefaults.getAppName for the
	 * share text fallback.
	 */
	int themeId = -1;

	/**
	 * Assigned in onCreate before onStart binds services and registers receivers. The connection
	 * callback and the receivers read its adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These view references are looked up lazily by the setters and updatePlayPauseButtons. onStop
	 * clears trackTitleView and seekBar, so they are found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the row while a
	 * permission dialog or the settings screen is open; -1 means nothing is pending. They are
	 * cleared on denial, on cancel and after every permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The last text given to the track title. Code compares it with R.string.no_track to decide
	 * whether a broadcast may overwrite or blank the title, and it is saved across recreation.
	 */
	private String statusText;
	private TextView trackTitleView;

	// dialog fields
	AudioItem pendingTrackInfoItem;
	/**
	 * Holds the running info lookup, so cancelling the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write from another thread is visible here. hasNewBadHtml compares a
	 * URL with it before a stream info task starts, and it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Text for dialog 2. onPrepareDialog hides any section whose value is null or empty, and
	 * onSaveInstanceState saves every one so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll of the dialog's ScrollView. It is captured on save and reapplied after the
	 * description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until OK or cancel. onPrepareDialog fills dialog 2 only while it is
	 * set, and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Null before the menu exists or when the refresh item was removed. The spinner helpers then
	 * only record progressPending.
	 */
	private MenuItem refreshMenuItem;

	// playlist fields
	private Playlist playlist;
	
	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Delivers in-process broadcasts only. Set in onCreate, before onStart registers the three
	 * receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Walks the playlist on a background thread and brings each item's cache record in line with
	 * the files on disk. Complete items whose file is gone are unmarked. Downloaded items become
	 * complete or go back to NONE depending on the file. Queued downloads restart when allowed,
	 * and stale PLAYING or STREAMING marks become STOPPED. It returns Boolean true when any record
	 * changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground reads the owner's playlist and
		 * services through it.
		 */
		Audio540185 owner;

		/**
		 * Empty. Cancellation is handled by the isCancelled checks in both loops and in
		 * onPostExecute.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Both flags stay true unless a playlist and a cache service exist, in which case
			// NetworkState supplies them.
			boolean disablePinnedIfMissing = true;
			boolean cacheAllIfNoItem = true;
			boolean result = false;
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				disablePinnedIfMissing = NetworkState.canUseCache();
				cacheAllIfNoItem = NetworkState.canDownload();
				// When the service plays a different playlist, isCurrentPlaylist stays false, so
				// no item counts as current, whatever matches returns for the item compared.
				boolean isCurrentPlaylist = false;
				if (owner.audioService != null)
				{
					isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem audioItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					
					// isCancelled is checked on every step, so cancelling in onStop stops the walk
					// part-way through the list.
					for (int position = 0; position < size && !isCancelled(); ++position)
					{
						AudioItem mediaItem = owner.playlist.getItem(position);
						if (mediaItem != null)
						{
							String fromUri = mediaItem.uri;
							boolean isCurrentItem = mediaItem.matches(audioItem);
							// check for item and complete file
							if (owner.audioCacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
								// Example: a complete item has fileName set, but the file no
								// longer exists and disablePinnedIfMissing is true. hasFile stays
								// false and the item is unmarked. When disablePinnedIfMissing is
								// false, the file check is skipped, hasFile also stays false, and
								// the item is unmarked too.
								if (cacheItem.complete)
								{
									// item is pinned, make sure it hasn't been deleted
									boolean hasFile = false;
									if (disablePinnedIfMissing && owner.audioCacheService != null)
									{
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = file.exists();
										}
									}
									if (!hasFile)
									{
										owner.audioCacheService.setItemComplete(fromUri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// item isn't pinned but cached, so make sure it hasn't been deleted
									boolean hasFile = false;
									if (disablePinnedIfMissing && owner.audioCacheService != null)
									{
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = file.exists();
										}
									}
									// A DOWNLOADED item always sets result to true. A file on disk
									// promotes it to complete, and a missing file resets it to
									// NONE.
									if (!hasFile)
									{
										owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}
									else
									{
										owner.audioCacheService.setItemComplete(fromUri, true);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads restart only when NetworkState.canDownload()
								// allowed it, and only for downloadable, non-live tracks.
								if (cacheAllIfNoItem && state == CacheItem.CacheState.QUEUED)
								{
									// restart a queued download
									if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream())
										owner.audioCacheService.downloadFile(mediaItem.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Only the service's current item on this playlist may keep
									// PLAYING or STREAMING. Every other item with either mark is
									// set to STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							if (isCurrentPlaylist && isCurrentItem)
							{
								// mirror the service's playback state on the current item
								AudioCacheService acs;
								CacheItem.CacheState state;
								// Playback while streaming maps to STREAMING, local playback to
								// PLAYING, and paused to PAUSED. For any other service state the
								// continue leaves the cache's own state untouched.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										acs = owner.audioCacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										acs = owner.audioCacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (owner.audioService.isPaused()) {
									acs = owner.audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								} else {
									// in all other cases, leave the normal cache state in place
									continue;
								}
								acs.setItemState(fromUri, state);
								result = true;
							}
						}
					}
				}
				else
				{ // no audio service: only verify the cached files
					// Same file checks as the branch above, but without mirroring playback or
					// restarting queued downloads, since no service exists to compare against.
					int size = owner.playlist.size();
					for (int position = 0; position < size && !isCancelled(); ++position)
					{
						AudioItem mediaItem = owner.playlist.getItem(position);
						if (mediaItem != null)
						{
							String fromUri = mediaItem.uri;
							if (owner.audioCacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.complete)
								{
									// item is pinned, make sure it hasn't been deleted
									boolean hasFile = false;
									if (disablePinnedIfMissing && owner.audioCacheService != null)
									{
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = file.exists();
										}
									}
									if (!hasFile)
									{
										owner.audioCacheService.setItemComplete(fromUri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// item isn't pinned. It should be cached, so make sure it hasn't been deleted
									boolean hasFile = false;
									if (disablePinnedIfMissing && owner.audioCacheService != null)
									{
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
											hasFile = file.exists();
										}
									}
									if (!hasFile)
										owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									else
										owner.audioCacheService.setItemComplete(fromUri, true);
									result = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}
			// The boolean is autoboxed to a Boolean, and onPostExecute casts it back.
			return result;
		}

		/**
		 * Runs on the main thread. One notifyDataSetChanged call redraws every row, however many
		 * records changed.
		 */
		@Override
		protected final void onPostExecute(Object resultObject)
		{
			Boolean result = (Boolean)resultObject;
			if (!isCancelled() && result && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Example: title "Song", artist "Band", year "1999" on a local file gives "Song (Band, 1999)".
	 * A remote item appends a space and its URL. With no title the text is just the URL, and a
	 * null item gives an empty string. A non-empty result is passed through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem mediaItem)
	{
		// text form is [TITLE] (ARTIST, ALBUM, YEAR) [URL]
		String statusText = "";
		if (mediaItem != null)
		{
			String title = mediaItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = mediaItem.artist;
				String album = mediaItem.album;
				String year = mediaItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				statusText = title;
				// The separators depend on which fields exist. Artist and year alone give "(Band,
				// 1999)", album alone gives "(Album)", and year alone gives "(1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					statusText += " (";
					if (hasArtist)
					{
						statusText += artist;
						if (hasAlbum)
							statusText += ", " + album;
						if (hasYear)
							statusText += ", " + year;
					}
					else if (hasAlbum)
					{
						statusText += album;
						if (hasYear)
							statusText += ", " + year;
					}
					else if (hasYear)
					{
						statusText += year;
					}
					statusText += ")";
				}
				if (mediaItem.isRemote())
				{
					if (statusText.length() > 0)
						statusText += " ";
					statusText += mediaItem.uri;
				}
			}
			else
			{
				String url = mediaItem.uri;
				if (url != null && url.length() > 0)
					statusText = mediaItem.uri;
			}
		}

		statusText = statusText.length() > 0 ? getString(R.string.listening_to, statusText) : "";

		return statusText;
	}

	/**
	 * If WRITE_EXTERNAL_STORAGE is already granted, it sets the sound at once and clears the
	 * pending pair. Otherwise the pair stays set and the permission request code is the type
	 * itself, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and
	 * alarm. When the platform asks for a rationale, the explanation dialog comes first.
	 */
	private void requestRingtonePermission(int type, int itemNumber)
	{
		pendingRequestCode = type;
		pendingTrackIndex = itemNumber;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// permission has been granted already.
			int ringtone_type = RingtoneManager.TYPE_RINGTONE;
			// A type outside 1 to 3 sets nothing, but the pending pair is still cleared below.
			switch (type)
			{
				case 1:
					ringtone_type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(pendingTrackIndex, ringtone_type);
					break;
				case 2:
					ringtone_type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(pendingTrackIndex, ringtone_type);
					break;
				case 3:
					ringtone_type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(pendingTrackIndex, ringtone_type);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog
						(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener()
								{
									public final void onClick(DialogInterface dialog, int id)
									{
										switch (id)
										{
											// The request code is pendingRequestCode, which still
											// holds the type, so the result reaches the same
											// switch in onRequestPermissionsResult as a direct
											// request does.
											case DialogInterface.BUTTON_POSITIVE:
												// show system dialog to request permission
												ActivityCompat.requestPermissions(Audio540185.this,
														new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											// Negative and any other button clear the pending
											// pair, the same as a cancel.
											default:
												pendingRequestCode = -1;
												pendingTrackIndex = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener()
								{
									public final void onCancel(DialogInterface dialog)
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								});
			}
			else
			{
				// No explanation needed, so try to directly request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
	}

	// Loads the saved playlist, expanding it again if it is older than maxAge.
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.action.LOAD", null, this, Audio540185_PlaylistManager.class);

		// specify the playlist filename
		loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540185_playlist.json");

		// specify a max age, which will force the playlist to expand if it's older than this (even if it exists)
		loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
		// PlaylistManagerReceiver. On PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
		startService(loadIntent);
	}

	// The steps of a track info result that the listener and fallback helpers take on the main thread.
	void clearInfoTask() { trackInfoTask = null; }
	void clearPendingInfoItem() { pendingTrackInfoItem = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	/**
	 * Receives the result of a track or stream info lookup. It clears the task state at once, then
	 * posts the dialog change so it runs on the main thread after the caller returns. The posted
	 * step removes progress dialog 3, fills the trackInfo fields and shows dialog 2, whose views
	 * onPrepareDialog fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);

					String infoText = "";
					// Missing or empty info keeps just the item title and leaves the stream info
					// text empty, so onPrepareDialog hides that section.
					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String lineSep = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// separators, then "Tune". An empty song title leaves just "Radio".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
						// A non-zero status picks the online label. The following lines show
						// current and unique listeners, peak, maximum and bitrate, one per line.
						infoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
								   getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
								   getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
								   getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
								   getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = infoText;
					// Artist, album and year are blanked, so values left from an earlier track's
					// dialog do not appear for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					String loadUrl = item.uri;
					hasNewBadHtml(loadUrl);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when SHUFFLE is chosen, and then to the
	 * service's playlist. The service copy is reshuffled only when hasSameOrder reports that its
	 * order differs from the local one. It then updates the indicator, stores the mode under
	 * PLAYLIST_MODE and shows updateText when that is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String updateText)
	{
		Playlist myPlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
		{
			myPlaylist = audioService.getPlaylist();
		}
		if (myPlaylist != null)
		{
			myPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!myPlaylist.hasSameOrder(playlist))
						myPlaylist.shuffle();
				}
				else
				{
					myPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		{ // save the shuffle mode to our own local preferences
			SharedPreferences prefs = getPreferences2();
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					// Stored as the enum constant's name. loadShuffleMode parses it back with
					// valueOf, so renaming a constant makes an old stored value throw.
					prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
					prefEditor.commit();
				}
			}
		}

		if (updateText != null && updateText.length() > 0)
			showToast(updateText);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primaryColor. Every other mode resets the
	 * shuffle icon and tints it secondaryColor, so on and off differ only by color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			Resources res = getResources();
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its own setRepeatMode, not through its playlist object,
	 * and the local playlist is updated separately. The mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String updateText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		{
			SharedPreferences prefs = getPreferences2();
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					prefEditor.putString("REPEAT_MODE", repeatMode.name());
					prefEditor.commit();
				}
			}
		}

		if (updateText != null && updateText.length() > 0)
			showToast(updateText);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
	 * and differ only by tint, with ALL_TRACKS ending on primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			Resources res = getResources();
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	/**
	 * One listener handles both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE as its id,
	 * so callers switch on that id. Back presses and outside taps go to canceler instead.
	 */
	private void showPermissionDialog(String message,
									  final DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener canceler)
	{
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(R.string.ok, listener)
						.setNegativeButton(R.string.cancel, listener)
						.setOnCancelListener(canceler);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * playing is combined with isCurrentPlaylistPlaying, so a service playing another playlist
	 * shows the play button here. Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// If we're playing the current playlist, then display pause and hide play.
		// Otherwise, display play and hide pause.
		playing = playing && isCurrentPlaylistPlaying();
		// PLAY BUTTON
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		// PAUSE BUTTON
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml, and false for null. onPrepareDialog
	 * uses it to choose between starting a stream info task and showing the item without stream
	 * data.
	 */
	private boolean hasNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Opens the system page that controls write-settings access for this package, with request
	 * code 50. onActivityResult then rechecks canWriteSettings and continues to
	 * requestRingtonePermission with the pending pair kept here.
	 */
	private void requestSettingsPermission(final int type, final int itemNumber)
	{
		pendingRequestCode = type;
		pendingTrackIndex = itemNumber;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog
		(
			message,
			new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
							startActivityForResult(intent, 50);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
						break;
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Null or empty messages are ignored. The toast is created once with empty text and then
	 * reused.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Audio540185.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////
// drawable tinting/theme logic
	private void applyThemeColors(int color)
	{
		//////////////////////////////////////////////////////////////
		// indicator and time text colors
		if (color == -1)
		{
			// A color of -1 means the color is taken from the toolbar theme. If that theme
			// attribute resolves to 0, primaryColor keeps its previous value.
			int themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeColor != 0)
			{
				Context themeContext = ThemeUtils.resolveTheme(this, themeColor);
				color = ThemeUtils.getPrimaryColor(themeContext);
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor; // start with the same color in both variables.
		{
			// secondaryColor is then derived from primaryColor through the toolbar theme. Without
			// such a theme it stays equal to primaryColor.
			int themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeColor != 0)
			{
				Context themeContext = ThemeUtils.resolveTheme(this, themeColor);
				secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
			}
		}
		// round Play button
		{
			// Play, pause, prev, next and the title and time text take primaryColor. The two mode
			// indicators take secondaryColor until updateShuffleIndicator or updateRepeatIndicator
			// tints an active one.
			ImageView indicator = (ImageView)findViewById(R.id.play);
			if (indicator != null)
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// round Pause button
		{
			ImageView indicator = (ImageView)findViewById(R.id.pause);
			if (indicator != null)
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// statusText
		{
			TextView textView = (TextView)findViewById(R.id.track_title);
			if (textView != null)
				textView.setTextColor(primaryColor);
		}
		// currentTimeText
		{
			TextView textView = (TextView)findViewById(R.id.time_current);
			if (textView != null)
				textView.setTextColor(primaryColor);
		}
		// Prev button
		{
			ImageView imageView = (ImageView)findViewById(R.id.prev);
			if (imageView != null)
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Next button
		{
			ImageView imageView = (ImageView)findViewById(R.id.next);
			if (imageView != null)
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// indicator_shuffle
		{
			ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
			if (indicator != null)
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// indicator_repeat
		{
			ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
			if (indicator != null)
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// totalTimeText
		{
			TextView textView = (TextView)findViewById(R.id.time_total);
			if (textView != null)
				textView.setTextColor(primaryColor);
		}
	}
////////////////////////////////////////////////////////////////////////////////////

	private void setAsRingtone(int itemNumber, int mode)
	{
		// The checks run in order, and each failure shows a long toast and stops. Storage must be
		// mounted, the row must be a valid item, the item must not be a live stream, and a
		// ringtone also needs telephony.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(Audio540185.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(mode)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem trackInfo = null;
			if (playlist.isValidIndex(itemNumber))
				trackInfo = playlist.getItem(itemNumber);
			if (trackInfo != null)
			{
				if (trackInfo.type.isLiveStream())
				{
					Toast.makeText(Audio540185.this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(mode)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasTelephony() && mode == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(Audio540185.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// start service to set ringtone in background
				Intent setRingtone = new Intent(this, SetRingtoneService.class);
				// The work runs in SetRingtoneService. The item, the playlist folder and the
				// RingtoneManager type travel as extras, and SetRingtoneReceiver is registered for
				// its RINGTONE_SET and ERROR broadcasts.
				setRingtone.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", trackInfo);
				setRingtone.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtone.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", mode);
				startService(setRingtone);
			}
			else
			{
				Toast.makeText(Audio540185.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio540185.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves the playlist index, hands the playlist to the service and starts the service's play
	 * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the
	 * service is not connected, though the playlist index still changes. When unbound it binds
	 * again, so onServiceConnected refreshes the controls; otherwise updateSeekBar runs directly.
	 */
	private void playTrack(int itemNumber)
	{
		if (playlist != null)
			playlist.setCurrentIndex(itemNumber);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackInfo = adapter != null ? adapter.getItem(itemNumber) : null;
		if (trackInfo != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent nowPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			nowPlayingIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemNumber);
			startService(nowPlayingIntent);

			// reset statusText so it doesn't override service status updates
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(nowPlayingIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{ // call this directly, since the service isn't *re*-bound
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

    /////////////////////////////////////////////////////////////////
    // BroadcastReceiver for the AudioService media events.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this screen's playlist, so
			// events from other playlists never move this seek bar or title.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Stopped resets progress and time, shows play and stops blinking. It blanks
					// the title only when the title does not already show the no-track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlinking();
						// only erase statusText if a different setting is there
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
						break;

					// Preparing shows the service's now-playing text and the pause button, with
					// progress and time back at zero.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Playing calls updateSeekBar, which also starts the progressUpdater chain
					// again.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlinking();
						break;

					default:
						break;
				}
				// All rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
			{
				// POSITION_CHANGED is ignored until seekBar has been looked up.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// This local statusText hides the field, which is why the field is reached through
				// Audio540185.this. Empty text becomes the no-track string. Non-empty text that
				// arrives while the service is stopped is blanked, unless the title already shows
				// no-track.
				String statusText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				if (statusText != null && statusText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						// nothing is playing, so clear the text
						if (Audio540185.this.statusText != null && !Audio540185.this.statusText.equals(getString(R.string.no_track)))
							statusText = "";
					}
				}
				else
				{
					statusText = getString(R.string.no_track);
				}
				setTrackTitleText(statusText);
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
			{
				// if present, display the error message as the track title
				String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
				// The error text stays as the title until another setTrackTitleText call replaces
				// it.
				if (errorMessage != null)
					setTrackTitleText(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Always stores the text in statusText, even when the view is not found, so saving and the
	 * no-track checks see the latest value.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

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

	// use the PlaylistManager service to expand files, titles and descriptions into track info
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio540185_PlaylistManager.class);
		// Only identity and modes are set on this playlist. It is registered as the manager's
		// current playlist through the static setter before the service starts, and the track data
		// goes to the manager as resource array ids.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio540185/playlist_13";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio540185_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540185_track_files);
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540185_track_titles);
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540185_track_descriptions);
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540185_track_types);
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540185_playlist.json");
		// The expanded result is written to the same JSON file name that loadPlaylist and
		// savePlaylist use.
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// the spinner is stopped by the "PLAYLIST_EXPANDED" broadcast
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row. Pending auto-play runs only when the service is stopped, or paused on a
	 * different playlist, so returning to this screen does not interrupt playback that is already
	 * running.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio540185);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnLoad = false;
			}
			else if (autoPlayOnLoad)
			{
				int trackIndex = 0;
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
				{
					playTrack(trackIndex);
				}
				autoPlayOnLoad = false;
			}
		}
	}

	/**
	 * A named file, unlike getPreferences, which is tied to this activity. Shuffle and repeat
	 * modes live here, while the scroll position and player state go to the activity's own
	 * preferences.
	 */
	private SharedPreferences getPreferences2()
	{
		return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", android.content.Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode falls back to OFF when nothing is stored, so the playlist and service
	 * fallbacks below are reached only when no preferences object is returned. getShuffleMode
	 * follows the same order.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{ // not there? Check the current playlist and then playing audio service.
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Throws IllegalArgumentException when the stored name is not a current RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	/**
	 * Reads listIndex from the activity's own preferences, or 0 when it is absent, and scrolls
	 * only when the layout manager exists.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollPosition);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's player state name and current index. Nothing is written when layoutManager is
	 * null.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// find the first view fully on-screen
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == -1)
				scrollPosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					// save scroll position
					prefEditor.putInt("listIndex", scrollPosition);
					if (playlist != null)
					{
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whatever its playback state.
	 * A paused or stopped service on this playlist also counts.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before Android M there is no runtime grant for writing system settings, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Compares with the literal value of Environment.MEDIA_MOUNTED, so read-only or removed
	 * storage counts as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return "mounted".equals(Environment.getExternalStorageState());
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// restore player state for new playlist.
				boolean isPlayingTheSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// isPlayingTheSame is computed against the old playlist before it is replaced, and
				// a service with no playlist counts as matching. The stored modes are then forced
				// onto the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio540185_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Right after a load, a SAVE is sent to the manager, so the file is written
					// with the applied modes and the service's state.
					savePlaylist();
					if (isPlayingTheSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Brings back the paused blinking after the playlist swap.
					if (audioService != null && isCurrentPlaylistPlaying())
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							startTitleBlinking();
				}
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// if there's no saved playlist, start expanding it
				expandPlaylist();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// restore player state for new playlist.
				boolean isPlayingTheSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Handles the result like PLAYLIST_LOADED, but does not save or refresh the seek
				// bar here. It always stops the refresh spinner, even when no playlist came back.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio540185_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingTheSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING is acted on, by stopping the spinner. valueOf throws on a
				// status name it does not know.
				String errorCodeString = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (errorCodeString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorCodeString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (servicePlaylist != newPlaylist)
				{ // we don't match exactly, but is it close enough to keep the track?
					// A playlist that is not isSameAs the service's one leaves the service
					// untouched. This return skips both the state copy and setPlaylist.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's track is looked up in up to three steps: its own index, if the
					// item there still equals the service's current item; otherwise the same item
					// in the new list; otherwise an item with the same URI. Example: the service
					// plays a track now at index 2 of the new list, so indexOf gives 2 and that
					// becomes the new current index.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// first try the index
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{ // if that doesn't work, try the item
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1) // if that doesn't work, try the URI
								serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}
				// The new playlist takes over the service's playback state whenever the service
				// already had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The playlist to save travels through the manager's static current-playlist slot, not through
	 * the intent, so the slot is set before startService.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.action.SAVE", null, this, Audio540185_PlaylistManager.class);
		saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540185_playlist.json");
		Audio540185_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws for any other value, so callers
	 * must pass one of those types.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int typeId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Without the item yet,
	 * progressPending defers the start to onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	/**
	 * Looks up the seek bar again on each call. With this playlist in the service, it enables
	 * seeking, sets the maximum to the duration, shows position and total, fills an unset title,
	 * and starts progressUpdater while playing. Otherwise it disables the bar and resets times,
	 * buttons and title to the no-track state.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitleText(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position, which is shown as progress
					// 0 and 0:00. A duration of -1 is likewise shown as 0:00 below.
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					String timeText = "0:00";
					if (duration != -1)
						timeText = TimeFormatter.format(duration);
					setTotalTimeText(timeText);

					// restart animation
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is attached again on every call. Only user drags seek, and only
				// while the service holds this playlist, but the time text follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener
				(new SeekBar.OnSeekBarChangeListener()
				{
					public final void onProgressChanged(SeekBar seekBar, int position, boolean userChange)
					{
						if (userChange)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
									audioService.seekTo(position);
								setCurrentTimeText(TimeFormatter.format(position));
							}
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{ // reset
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlinking();
				// refresh the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reschedules itself every second through the seek bar for as long as the service reports
	 * playing. It stops on its own once playback ends, or when the service or seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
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
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void startTitleBlinking()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * Does nothing before currentTimeView has been looked up. Otherwise it stops the timer and
	 * leaves the time view visible, whichever phase the blink was in.
	 */
	private void stopTitleBlinking()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored, and any other row goes straight to playTrack.
	 */
	@Override
	public final void onItemClick(int itemNumber)
	{
		if (itemNumber < 0)
			return;

		playTrack(itemNumber);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Adds the track actions to a row's context menu.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int rowNumber)
	{
		// Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share), and its item id is the row. onContextItemSelected decodes the choice from these
		// two ids. The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(rowNumber))
		{
			AudioItem mFI = playlist.getItem(rowNumber);
			if (mFI != null)
			{
				menu.setHeaderTitle(mFI.title);
				menu.add(6, rowNumber, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, rowNumber, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, rowNumber, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, rowNumber, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, rowNumber, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio540185_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from requestSettingsPermission. If writing settings is now allowed and
	 * a request is pending, the flow moves on to the storage permission step; otherwise the
	 * pending pair is cleared. super.onActivityResult runs for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// returning from the write settings screen
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends the playlist's current index as
	 * TRACK_INDEX, or 0 without a playlist. Unlike playTrack, it does not bind, so play does
	 * nothing until onServiceConnected has set audioService.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent nowPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					nowPlayingIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					nowPlayingIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
					startService(nowPlayingIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Prev and next go through the service only when it holds this playlist. Otherwise
				// they move the local current index and redraw the rows without starting playback,
				// or show a no-playlist toast.
				if (isCurrentPlaylistPlaying())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else // currently on, so turn it off
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	// context menu handlers for the track list
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The group id selects the action and the item id carries the row, as set up in
		// onCreateItemContextMenu. Items with id -1 and unknown groups go to the superclass, and
		// known groups report handled even when they change nothing.
		boolean handled = true;
		int rowNumber = menuItem.getItemId();
		if (rowNumber != -1)
		{
			int type = menuItem.getGroupId();
			switch (type)
			{
				// The sound entries first need write-settings access and then storage permission.
				// The type and row are kept in the pending fields across both steps.
				case 1:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(1, rowNumber);
						else
							requestSettingsPermission(1, rowNumber);
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(2, rowNumber);
						else
							requestSettingsPermission(2, rowNumber);
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(3, rowNumber);
						else
							requestSettingsPermission(3, rowNumber);
					}
					break;
				case 4:
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						String shareString = "";
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(rowNumber);
							if (audioItem != null)
							{
								// Shares the item's now-playing text, or, when that is empty, a
								// listening-to text built from the app name.
								shareString = buildNowPlayingText(audioItem);
								if (shareString.length() == 0)
									shareString = getString(R.string.listening_to, AppDefaults.getAppName(this, themeId));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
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

						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(rowNumber);
						if (item != null)
						{
							// Showing dialog 3 calls onPrepareDialog, which starts the info lookup
							// for pendingTrackInfoItem.
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				// Group 11 downloads a non-live, downloadable track with auto-play. It builds a
				// PLAY intent for AudioService with the row, player type, playlist id, manager
				// prefs prefix, title and a PendingIntent that reloads the playlist file. It wraps
				// that intent in a PendingIntent and hands it to the bound cache service, or sends
				// it in a DOWNLOAD intent.
				case 11:
					if (playlist != null)
					{
						AudioItem trackInfo = playlist.getItem(rowNumber);
						if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). Otherwise an earlier one with the same code and
							// intent would be reused along with its old extras.
							int requestCode = RequestCodes.next();

							String itemTitle = trackInfo.title;
							Intent introIntent =
									new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
							introIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", rowNumber);
							introIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								introIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
							introIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540185_PlaylistManager.getPrefsName());
							if (itemTitle != null && !itemTitle.isEmpty())
								introIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", itemTitle);
							Intent reloadIntent = Audio540185_PlaylistManager.createLoadIntent(this, "Audio540185_playlist.json");
							introIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
							PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, introIntent, 0);
							if (autoplayPendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.requestDownload(trackInfo.uri, false, true, autoplayPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent(
										"com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
									downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", trackInfo.uri);
									downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Audio540185.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Group 12 downloads a non-live, downloadable track without playback, either
				// directly or through a DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if (playlist != null)
					{
						AudioItem trackInfo = playlist.getItem(rowNumber);
						if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(trackInfo.uri);
							}
							else
							{
								Intent download = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								String fromUri = trackInfo.uri;
								download.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", fromUri);
								download.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem trackInfo = playlist.getItem(rowNumber);
							if (trackInfo != null)
							{
								audioCacheService.cancelDownload(trackInfo.uri);
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(rowNumber);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Groups 16 and 17 pause or stop only when the row is the current track of the
				// playlist the service holds. Both first set start index 0 and turn auto-resume
				// off.
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						boolean playableAndNewTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowNumber));
						if (playableAndNewTrack)
                        {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
					break;
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean playableAndNewTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowNumber));
						if (playableAndNewTrack)
                        {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
					break;
				// Group 18 rewinds. The current track seeks to 0, and any row's stored cache
				// progress is reset to 0 when the cache service is bound. Rows are redrawn only
				// when something changed.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean playableAndNewTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowNumber));
						boolean reloadList = false;
						if (playableAndNewTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getUri(rowNumber), 0);
							reloadList = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(rowNumber), 0);
							reloadList = true;
						}
						if (reloadList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
					break;
				// Group 19 deletes the cached file, either through the bound service or through a
				// DELETE intent.
				case 19:
					if (playlist != null)
					{
						AudioItem trackInfo = playlist.getItem(rowNumber);
						if (trackInfo != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(trackInfo.uri);
							}
							else
							{
								Intent delete = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", trackInfo.uri);
								startService(delete);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list and restores saved dialog
	 * and status state. It then chooses how to get a playlist. An expandable one is loaded through
	 * the manager, with a max age of 0 when track info was pending or showing, so any saved copy
	 * counts as too old. A fixed one is built from the resources and shown at once. If the manager
	 * is busy, no request is made.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio540185_activity_title);

		{
			ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
			if (controlsStub != null)
			{
				controlsStub.setLayoutResource(R.layout.music_controls);
				// NO_ID keeps the id from the inflated layout itself instead of replacing it.
				controlsStub.setInflatedId(View.NO_ID);
				View inflatedView = controlsStub.inflate();
				if (inflatedView == null)
				{
					// failed to inflate
					controlsStub.setVisibility(View.GONE);
				}
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = AppDefaults.getAppNameId(this);

		boolean refreshPlaylist = false;

		// refreshPlaylist is true when a track info lookup was in progress at save time, which
		// later forces a fresh load.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			refreshPlaylist = (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent loadIntent = getIntent();
		// AutoPlayTrack is read only on a fresh launch, so recreating the activity does not start
		// the track again.
		if (loadIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = loadIntent.getIntExtra("AutoPlayTrack", -1);
			loadIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;
		if (!Audio540185_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540185_track_types, R.array.Audio540185_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// reuse a saved playlist for up to 24 hours, unless restoring track info
				long maxCacheAge = (!refreshPlaylist && !showingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxCacheAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio540185/playlist_13";
				// build the initial list
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
						this,
						R.array.Audio540185_track_files,
						R.array.Audio540185_track_titles,
						R.array.Audio540185_track_descriptions,
						R.array.Audio540185_track_types
				);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio540185_track_types, R.array.Audio540185_track_files);
				// While a load or expansion is still running, refreshNeeded follows expandability
				// only on a fresh start. After recreation the saved flags are kept, and the
				// spinner resumes if the manager is expanding.
				refreshNeeded = playlistExpandable;
			}
			if (Audio540185_PlaylistManager.isExpanding(this))
				startRefreshSpinner(); // if recreating while still expanding
		}

		// The hardware volume keys then change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyThemeColors(-1); // use ThemeUtils to get current colors
	}

	/**
	 * Dialog 2 shows track info from an inflated layout, and OK and cancel both clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Its cancel stops a running
	 * task and removes the dialog, so the next showDialog(3) builds it again and runs
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// create the desired dialog and return it
		Dialog dialogToShow;
		switch (id)
		{
			case 2:
				// track info dialog
				LayoutInflater trackInfoInflater = LayoutInflater.from(this);
				trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = dialog.setCancelable(true);
				dialog = dialog.setView(trackInfoView);
				dialog = dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				});
				dialog = dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialogToShow = dialog.create();
				break;
			case 3:
				// progress while the track info loads
				ProgressDialog loadingProgress = new ProgressDialog(this);
				dialogToShow = loadingProgress;
				loadingProgress.setMessage(getString(R.string.getting_track_info));
				loadingProgress.setIndeterminate(true);
				loadingProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialogToShow = super.onCreateDialog(id);
				break;
		}
		return dialogToShow;
	}

	/**
	 * The refresh item exists only when refreshNeeded is set. Otherwise it is removed and
	 * refreshMenuItem is nulled, so the spinner helpers skip it. A spinner requested earlier
	 * starts here once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			// if share menu is enabled, make sure share icon is shown
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// start the animation here if we were expanding
			if (progressPending)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the info lookup and drops the service reference. Unbinding and unregistering already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle menu entries leave handled false, so the superclass also sees them after the
	 * mode is set. The repeat entries act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
			}
			break;
			// Prefers the service's now-playing text, adding the URL for remote items. Without a
			// track it builds text from the playlist's current item, and if the result is still
			// empty it falls back to the app name.
			case R.id.share:
			{
				AudioItem audioItem;
				String shareString = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareString = getString(R.string.listening_to, title);

					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareString.length() > 0)
							shareString += " ";
						shareString += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					audioItem = playlist.getCurrentItem();
					shareString = buildNowPlayingText(audioItem);
				}
				if (shareString.length() == 0)
                    shareString = getString(R.string.listening_to, AppDefaults.getAppName(this, themeId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(sendIntent);
			}
			break;
			case R.id.refresh:
			{
				// save scroll position, but don't change the playlist state
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saving the first visible row here lets refreshList scroll back to it when the list is built
	 * again.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();

		retainingConfig = false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream info, description) is shown with its
	 * heading and divider when its field is non-empty and hidden otherwise, and the title falls
	 * back to a no-title string. For dialog 3, it starts the lookup that fits the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{

					TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackInfoText != null)
						trackInfoText.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
										getString(R.string.track_has_no_title));
					{
						View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
						View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
						trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.VISIBLE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.VISIBLE);
							if (trackInfoText != null)
							{
								trackInfoText.setText(trackInfoArtist);
								trackInfoText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.GONE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.GONE);
							if (trackInfoText != null)
								trackInfoText.setVisibility(View.GONE);
						}
					}
					{
						View trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
						View trackInfoLine = trackInfoView.findViewById(R.id.album_line);
						trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.VISIBLE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.VISIBLE);
							if (trackInfoText != null)
							{
								trackInfoText.setText(trackInfoAlbum);
								trackInfoText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.GONE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.GONE);
							if (trackInfoText != null)
								trackInfoText.setVisibility(View.GONE);
						}
					}
					{
						View trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
						View trackInfoLine = trackInfoView.findViewById(R.id.year_line);
						trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.VISIBLE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.VISIBLE);
							if (trackInfoText != null)
							{
								trackInfoText.setText(trackInfoYear);
								trackInfoText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.GONE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.GONE);
							if (trackInfoText != null)
								trackInfoText.setVisibility(View.GONE);
						}
					}
					{
						View trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
						trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.VISIBLE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.VISIBLE);
							if (trackInfoText != null)
							{
								trackInfoText.setText(trackInfoShoutcast);
								trackInfoText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.GONE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.GONE);
							if (trackInfoText != null)
								trackInfoText.setVisibility(View.GONE);
						}
					}
					{
						View trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
						View trackInfoLine = trackInfoView.findViewById(R.id.description_line);
						trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.VISIBLE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.VISIBLE);
							if (trackInfoText != null)
							{
								trackInfoText.setText(trackInfoDescription);
								trackInfoText.setVisibility(View.VISIBLE);
								// Posted so the scroll runs after the new description text has
								// been laid out.
								final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (sv != null)
								{
									sv.post(new Runnable()
									{
										public final void run()
										{
											sv.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (trackInfoHeading != null)
								trackInfoHeading.setVisibility(View.GONE);
							if (trackInfoLine != null)
								trackInfoLine.setVisibility(View.GONE);
							if (trackInfoText != null)
								trackInfoText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				if (pendingTrackInfoItem != null)
				{
					final AudioItem item = pendingTrackInfoItem;
	
					// Live streams start a StreamInfoTask only when hasNewBadHtml accepts the URL.
					// Otherwise the dialog shows at once without stream data.
					if (item.type.isLiveStream())
					{
						String loadUrl = pendingTrackInfoItem.uri;
						if (hasNewBadHtml(loadUrl))
						{
							pendingTrackInfoItem = item;
							StreamInfoTask il = new StreamInfoTask(new Audio540185_StreamInfoListener(this, item));
							trackInfoTask = il;
							il.execute(new String[]{ loadUrl });
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						Audio540185_TrackInfoListener callback = new Audio540185_TrackInfoListener(this, item);
						// Asset items are opened through an AssetFileDescriptor, prefixed with the
						// playlist folder when there is one: folder "audio" and uri "a.mp3" open
						// "audio/a.mp3". Other items are looked up remotely by URI. If the asset
						// cannot be opened, the fallback runnable is posted instead.
						if (item.isAsset())
						{
							AssetInfoTask il = new AssetInfoTask(callback);
							trackInfoTask = il;
							try
							{
								String assetName = item.uri;
								String assetFolder = (playlist != null) ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) assetName = assetFolder + "/" + assetName;
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								il.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Audio540185_TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask il = new RemoteInfoTask(callback);
							trackInfoTask = il;
							il.execute(new String[]{ item.uri });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// Removal and the message are posted, so it happens after the current prepare and show have
						// finished.
						handler.post(new Audio540185_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current modes. Any repeat mode other than
	 * ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item;
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by requestRingtonePermission, and only a
	 * first grant result of PERMISSION_GRANTED sets the sound. The pending pair is cleared after
	 * every result, including results passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists it reads the manager's stored status. EXPANDED starts a new
	 * expansion, and SAVED starts a load that accepts a copy up to a day old. Any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{ // check for a new version of the playlist
			AdManager.refresh();
			PlaylistStatus status = Audio540185_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxCacheAge = 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylist(maxCacheAge);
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

	/**
	 * Set when the activity hands over state across a configuration change. onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog fields, spinner and refresh flags and the status text under the same keys
	 * onCreate reads. The scroll offset is taken from the live dialog only while it is showing;
	 * otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action and binds the cache service. It registers each
	 * of the three local receivers once, then refreshes the seek bar from whatever state exists.
	 * The null and flag checks stop repeated starts from binding or registering twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
			filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// create a new receiver
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540185.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		///////////////////////////////////////////////////////////////////////////////
		updateSeekBar();
		///////////////////////////////////////////////////////////////////////////////
	} // END onStart()

	/**
	 * A background color of -1 leaves the controls background as it is. The theme color is always
	 * passed on, and -1 there makes applyThemeColors derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int themeColor)
	{
		if (toolbarBackgroundColor != -1)
		{
			toolbarColor = toolbarBackgroundColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(themeColor);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, unbinds both services, unregisters the receivers, and then drops cached
	 * views so onStart looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio540185_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The connection is also unbound while a bind is still pending, that is before
		// onServiceConnected has run.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
		stopTitleBlinking();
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
	
}
