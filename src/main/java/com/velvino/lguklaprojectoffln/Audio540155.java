/*
 * Shows one fixed playlist of audio tracks as a list with a control bar: play/pause,
 * previous/next, a seek bar, time labels and shuffle/repeat indicators. Playback runs in a bound
 * AudioService, and download state lives in a separately bound AudioCacheService. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by the
 * Audio540155_PlaylistManager service, which answers through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop releases them again. Playback broadcasts update the control bar only while the service
 * holds this screen's playlist. Shuffle and repeat modes persist in shared preferences, and
 * context menu actions lead to sound-setting, sharing, track info dialogs and cache operations.
 */
package com.velvino.lguklaprojectoffln;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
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

/**
 * The activity is its own click listener for the control buttons, its own list item click listener
 * and its own context menu builder for the PlaylistAdapter rows it creates in refreshList.
 */
public class Audio540155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * These are context menu group ids: each menu entry is added with one of them as group id and
	 * the track index as item id, and onContextItemSelected switches on the group. The three
	 * set-as-sound ids also serve as permission request codes, so onRequestPermissionsResult can
	 * tell which sound type to set.
	 */
	static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	static final int CONTEXT_MENU_STREAM = 11;
	static final int CONTEXT_MENU_DOWNLOAD = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_PLAY = 14;
	static final int CONTEXT_MENU_RESUME = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_SEEK_TO_BEGINNING = 18;
	static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Dialog ids for the deprecated showDialog, onCreateDialog and onPrepareDialog path: the first
	 * shows collected track details, the second is the progress dialog shown while a background
	 * task fetches them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These are keys for the instance state bundle written in onSaveInstanceState and read in
	 * onCreate. PLAYLIST_MODE and REPEAT_MODE are instead keys in the named preferences file from
	 * getPrefs, and LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to the per-activity preferences.
	 */
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Name of the file the playlist manager loads, saves and expands into for this screen; every
	 * manager intent sent here carries it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio540155_playlist.json";

	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances of the activity and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * A value of -1 means not yet resolved. onCreate fills it from AppDefaults.getAppNameId, and
	 * the share actions use it to get the app name for fallback text.
	 */
	int themeIndex = -1;
	/**
	 * A value of -1 means no permission flow is pending. Together with permissionTrackIndex it
	 * remembers which menu action and which track started the flow, so a later dialog, permission
	 * result or settings result can carry on, and every ending path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial value of the two tint colors until applyColorTheme assigns colors from the theme or
	 * the toolbar swatch.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * Mirrors the last text put on the track title through setTrackTitle. Several places compare
	 * it to the no_track string to decide whether the title may be overwritten or cleared, and it
	 * survives recreation through the bundle.
	 */
	private String statusText;
	/**
	 * onStart binds only when both serviceBound and bindingInProgress are false, and onStop
	 * unbinds when either is true, so a binding that was requested but has not yet connected is
	 * still released.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * These flags gate both adding and handling of the context menu entries and the share action
	 * in the toolbar; they are all true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Flipped on every blink tick, so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread; track
	 * info results use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
	 * is consumed once, by whichever of onServiceConnected or refreshList first sees both a
	 * playlist and a service.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;
	/**
	 * True when the playlist is built by the playlist manager service rather than straight from
	 * resources. It decides whether onRestart reloads the playlist and onStop saves it.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu with needRefreshAction set.
	 * progressRunning records that refresh progress was requested before the item existed, so the
	 * menu can start it once created.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressRunning;
	private boolean needRefreshAction;
	/**
	 * This screen's playlist. It is replaced when the manager broadcasts a loaded or expanded
	 * list, and it is swapped for the service's own instance when both hold the same items.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects; nothing else in this class assigns it.
	 */
	private CacheRequest cacheServiceRef;
	/**
	 * Track info state: showingTrackInfo marks the details dialog as open, trackInfoItem is the
	 * item whose details are being fetched, trackInfoTask is the running fetch so it can be
	 * cancelled, and the string fields hold the text the dialog displays; all but the task survive
	 * recreation.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it can be read and written off the main thread. isNewBadHtml compares an
	 * item's URI against it to decide whether stream info should be fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Connection to the playback service. On connect it reconciles this screen's playlist with the
	 * one the service holds and then performs any pending auto play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder must be a ServiceBinder. Its serviceRef may yield null, which the checks
			// below guard before the service is used.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlist reconciliation so the controls reflect
			// whatever the service is doing right now.
			refreshPlaybackUi();
			// A service paused on this playlist shows the blinking time label, as the Paused
			// broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying()
			    && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			// Three cases: the service holds a non-empty playlist with the same items, so this
			// screen adopts the service's instance and keeps indices and state shared; the service
			// holds nothing, so it gets this playlist; or it holds a different non-empty playlist,
			// which is left alone so that other playback continues.
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					if (playlist.isSameAs(p))
					{
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					// startIndex is reset and auto resume turned off whenever the service receives
					// a playlist from this screen, here and in playTrackAt.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// Auto play only starts when the service is stopped, or paused on a different
				// playlist, so a track of this playlist that is already playing or paused is not
				// restarted. The request is consumed either way.
				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Both indicators are redrawn from the saved modes, because the service may have
			// brought a playlist with other settings.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect it stores the service and hands it two cache
	 * data file names: one to switch to and one to merge and delete.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			//noinspection HardCodedStringLiteral
			audioCacheService.switchToFile("audio_cache.dat");
			//noinspection HardCodedStringLiteral
			audioCacheService.requestMergeAndDelete("Audio540155_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only cacheServiceRef is cleared here; audioCacheService and cacheServiceBound keep
			// their values until onStop unbinds.
			cacheServiceRef = null;
		}
	};
	// Toggles the current time text on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing happens until the current time view has been looked up, which
			// setCurrentTimeText does lazily.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is inverted after it is applied, so ticks go visible, invisible,
				// visible and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second while playing. It reposts itself only while
	 * isPlaying is true, so the loop ends by itself on pause or stop, and refreshPlaybackUi starts
	 * it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 puts 0:00 on the label; otherwise the seek bar and label
					// both take the service position.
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
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * This builds "title (artist, album, year)" and leaves out missing parts and the brackets when
	 * all three are empty. For example, title "Intro" with artist "Band" and album "Live" gives
	 * "Intro (Band, Live)". A shareable item gets a space and its URL appended. Without a title,
	 * the URL alone is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String shareText = ""; //NON-NLS
		if (item != null)
		{
			String songTitle = item.title; //NON-NLS
			if (songTitle != null && songTitle.length() > 0)
			{
				String artist = item.artist; //NON-NLS
				String album = item.album; //NON-NLS
				String year = item.year; //NON-NLS
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String songInfo = songTitle + " ("; //NON-NLS
					if (hasArtist)
					{
						songInfo += artist;
						if (hasAlbum)
						{
							songInfo += ", " + album; //NON-NLS
						}
						if (hasYear)
						{
							songInfo += ", " + year; //NON-NLS
						}
					}
					else if (hasAlbum)
					{
						songInfo += album;
						if (hasYear)
						{
							songInfo += ", " + year; //NON-NLS
						}
					}
					else if (hasYear)
					{
						songInfo += year;
					}
					songInfo += ")"; //NON-NLS
					songTitle = songInfo;
				}
				shareText = songTitle;
				if (item.isRemote())
				{
					if (shareText.length() > 0)
					{
						shareText = shareText + " ";
					}
					shareText = shareText + item.uri;
				}
			}
			else
			{
				String itemUri = item.uri;
				boolean hasUri = itemUri != null && itemUri.length() > 0;
				if (hasUri)
				{
					shareText = item.uri;
				}
			}
		}
		// An empty result is returned as an empty string, not wrapped, so callers can detect it
		// and fall back to the app name.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Records the action and track, then checks storage write permission. When it is missing,
	 * either a rationale dialog is shown or the system prompt opens, and
	 * onRequestPermissionsResult continues. When it is granted, the sound is set at once; for
	 * example CONTEXT_MENU_SET_AS_ALARM_SOUND with track 5 leads to setMediaAsSound(5,
	 * TYPE_ALARM).
	 */
	private void requestSoundPermission(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
		    != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// The rationale dialog appears only when the system reports that an explanation should
			// be shown, typically after an earlier denial.
			if (shouldExplain)
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// The request code comes from the field, which equals requestCode as
							// set at the top of this method.
							case DialogInterface.BUTTON_POSITIVE:
								// Launch the permission request
								ActivityCompat.requestPermissions(Audio540155.this,
								                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                  permissionRequestCode);
								break;

							// Declining or dismissing clears the pending state, so a later
							// permission or settings result cannot act on a stale track.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// The result of the permission request is handled by
				// onRequestPermissionsResult.
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (requestCode)
			{
				// The three codes map one to one onto the RingtoneManager sound types.
				case CONTEXT_MENU_SET_AS_RINGTONE:
					setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
					setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_SET_AS_ALARM_SOUND:
					setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The pending state is cleared after acting, including for codes that match no case.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file and passes the maximum age
	 * along. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.action.LOAD",
		                           null,
		                           this,
		                           Audio540155_PlaylistManager.class);
		//noinspection HardCodedStringLiteral
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// onCreate passes one day here, or zero when a track info dialog is being restored;
		// onRestart always passes one day.
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives fetched stream info for a live item. It clears the running task and pending item at
	 * once, then posts to the main thread to remove the progress dialog, fill the detail fields
	 * and show the details dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// These are cleared before the post, so onSaveInstanceState in between no longer saves the
		// item as a pending fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The empty marker is compared by identity: the StreamInfo.empty() instance
					// yields the plain title and no status text.
					if (info != null && info != StreamInfo.empty())
					{
						String newLine = System.getProperty("line.separator"); //NON-NLS
						int songLength = info.getSongTitle().length();
						if (songLength > 0)
						{
							// With a song title the dialog title has the item title, two line
							// separators and the song; for example "Radio One" and "Song" show as
							// "Radio One", a blank line, then "Song".
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle(); //NON-NLS
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A status of zero is offline and any other value is online. The listener
						// lines after it show current and unique listeners, peak, maximum and
						// bitrate, one per line.
						String result = getString(info.status != 0
								                          ? R.string.metadata_status_online
								                          : R.string.metadata_status_offline);
						trackInfoShoutcast =
								result
								+ newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title; //NON-NLS
						trackInfoShoutcast = ""; //NON-NLS
					}
					// Live streams have no artist, album or year here, so those sections of the
					// dialog are hidden by onPrepareDialog.
					trackInfoArtist = ""; //NON-NLS
					trackInfoAlbum = ""; //NON-NLS
					trackInfoYear = ""; //NON-NLS
					trackInfoDescription = item.description; //NON-NLS
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// The steps of a track info result that the listener and fallback helpers take on the main thread.
	void clearInfoTask() { trackInfoTask = null; }
	void clearPendingInfoItem() { trackInfoItem = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	/**
	 * Paints the shuffle indicator for a mode. SHUFFLE keeps the current drawable and tints it
	 * with the accent color; every other mode resets the drawable and tints it with
	 * secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			int theColor = secondaryColor;
			@DrawableRes int shuffleResId = R.drawable.ic_shuffle_black_24dp;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(shuffleResId));
					indicatorShuffle.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					theColor = accentColor;
					indicatorShuffle.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(shuffleResId));
					indicatorShuffle.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
	 * saves the mode and shows the message if it is non-empty. The options menu passes null, so it
	 * shows no toast, while the indicator button passes a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's playlist is only shuffled when it is not the same as this screen's, or
		// when this screen has none.
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
			    && (playlist != null ? !p.isSameAs(playlist) : true))
			{
				p.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value immediately
				// afterwards.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Paints the repeat indicator: OFF shows the plain icon in secondaryColor, ONE_TRACK the
	 * repeat-one icon in the accent color, and ALL_TRACKS the plain icon in the accent color,
	 * since the last tint applied wins.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			int theColor = secondaryColor;
			@DrawableRes int repeatResId = R.drawable.ic_repeat_black_24dp;
			switch (repeatMode)
			{
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(repeatResId));
					indicatorRepeat.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					theColor = accentColor;
					repeatResId = R.drawable.ic_repeat_one_black_24dp;
					indicatorRepeat.setImageDrawable(getResources().getDrawable(repeatResId));
					indicatorRepeat.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					theColor = accentColor;
					indicatorRepeat.setImageDrawable(getResources().getDrawable(repeatResId));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(repeatResId));
					indicatorRepeat.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on this playlist, redraws the indicator, saves it
	 * with a synchronous commit and shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or
	 * outside dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
		alert.setMessage(message)
		     .setPositiveButton(R.string.ok, listener)
		     .setNegativeButton(R.string.cancel, listener)
		     .setOnCancelListener(cancelListener)
		     .create()
		     .show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Only show the pause button when this activity's playlist is the one playing.
		playing = playing && isCurrentPlaylistPlaying();

		// Show either the play or pause button, never both.
		if (playButton == null)
		{
			// The button is looked up lazily and cached, because it lives in the music controls
			// inflated from a stub in onCreate.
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
	 * Returns false for a null text and otherwise true unless the text equals lastBadHtml.
	 * onPrepareDialog uses it to skip fetching stream info for that URI.
	 */
	private boolean isNewBadHtml(String text)
	{
		return text != null && !text.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings on this Android version. It records the
	 * pending action, then asks for confirmation and opens the system write-settings screen;
	 * onActivityResult resumes with request code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln")); //NON-NLS
						// Request code 50 is what onActivityResult matches to continue with the
						// storage permission step.
						startActivityForResult(intent, 50);
						break;

					// Declining or dismissing ends the flow and clears the pending action.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	// Points the service at the given playlist, carrying over the current
	// track and playback state when the service already plays the same items.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing changes. When the service holds no playlist
		// it simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// When the service already holds the new playlist itself, only the playback state
				// is carried over.
				if (current != newPlaylist)
				{
					// A different set of items is left alone, so the service keeps playing its own
					// playlist and the new one is not handed over.
					if (!current.isSameAs(newPlaylist))
					{
						return;
					}
					// The service playlist's current index is trusted only when it points at the
					// item the service is actually playing. Otherwise the playing item is looked
					// up in the new playlist by item, then by URI; for example, a playing track
					// whose URI sits at row 4 of the new list gives index 4.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is carried over so row indicators match what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses a single Toast instance and only updates its text. Null or empty messages show
	 * nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Derives the accent and secondary tint colors and applies them to the control bar. A
	 * swatchColor of -1 takes the primary color of the toolbar theme, which leaves accentColor as
	 * before when that theme attribute resolves to nothing. secondaryColor starts equal to the
	 * accent and is then derived from the theme when one resolves.
	 */
	private void applyColorTheme(int swatchColor)
	{
		int theColor;
		// onCreate passes -1, and onToolbarSwatchReady passes the theme color it receives.
		if (swatchColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				theColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
				this.accentColor = theColor;
			}
		}
		else
		{
			this.accentColor = swatchColor;
		}
		// The shuffle and repeat indicators take the secondary color here, and their update
		// methods retint them with the accent color when a mode is on.
		secondaryColor = accentColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			theColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), accentColor);
			secondaryColor = theColor;
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(accentColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(accentColor);
		}
	}

	/**
	 * Starts SetRingtoneService for one track after several checks. External storage must be
	 * mounted, a playlist and a valid index must exist, and the item must not be a live stream. A
	 * ringtone also needs telephony; for example on a device without a phone radio,
	 * TYPE_NOTIFICATION proceeds but TYPE_RINGTONE shows the ringtone-on-wifi toast.
	 */
	private void setMediaAsSound(int trackIndex,
	                             int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex)
						                 ? playlist.getItem(trackIndex)
						                 : null;
				if (item != null)
				{
					// Live streams cannot be saved as a sound; the toast names the sound type
					// through getSoundTypeName.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						               Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService()
					         || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The item, the playlist folder and the sound type travel as extras, and
						// the outcome is broadcast back to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this,
						               R.string.unable_to_set_ringtone_on_wifi,
						               Toast.LENGTH_LONG).show();
					}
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
		}
		else
		{
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			               Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String totalTimeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTimeString);
		}
	}

	/**
	 * Moves the playlist to the index, then plays it through the service when both an adapter item
	 * and a service exist. If the service is not yet set, only the current index moves.
	 */
	private void playTrackAt(int trackIndex)
	{
		int selectedIndex = trackIndex;
		if (playlist != null)
		{
			// The adapter item is fetched by the same index, so the adapter must list the playlist
			// in the same order.
			playlist.setCurrentIndex(selectedIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(selectedIndex) : null;
		if (item != null && this.audioService != null)
		{
			// The service receives this screen's playlist before the play intent, and TRACK_INDEX
			// says which entry to start.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
			                           null,
			                           this,
			                           audioService.getClass());
			intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", selectedIndex);
			startService(intent);
			// The cached title view is dropped, so the next setTrackTitle looks it up again.
			this.trackTitleView = null;
			// When not bound, binding with the play intent leads to onServiceConnected, which
			// refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String currentTimeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTimeString);
		}
	}

	/**
	 * Builds the event name "audio_event" by lower-casing "Audio" and appending "_event".
	 */
	private static String getAnalyticsEventName()
	{
		String event = "Audio".toLowerCase();
		return event + "_event"; //NON-NLS
	}

	/**
	 * Maps a RingtoneManager type to its user-facing name. Any other type throws
	 * IllegalArgumentException; the callers here pass only the three supported types.
	 */
	private String getSoundTypeName(int type)
	{
		@StringRes int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type); // NON-NLS
		}
		return getString(resId);
	}

	/**
	 * Registered in onStart for the set-ringtone success and error broadcasts, and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) //NON-NLS
			{
			}
			else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) //NON-NLS
			{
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
	 * Registered in onStart for playback broadcasts from the service. Each broadcast is dropped
	 * unless the service holds this screen's playlist, so playback of another playlist leaves the
	 * control bar alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant, because valueOf
				// rejects any other string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked only when it shows something other than
						// no_track; for example "Song A" becomes empty, while "No track" stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the row play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are ignored until refreshPlaybackUi has found the seek bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String songName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked instead when the
				// service is stopped and the title already shows real text, which keeps a stopped
				// screen clear.
				if (songName == null || songName.length() == 0)
				{
					songName = getString(R.string.no_track);
				}
				else if (audioService != null
				         && audioService.getState() == AudioService.PlaybackState.Stopped
				         && statusText != null
				         && !statusText.equals(getString(R.string.no_track)))
				{
					songName = "";
				}
				setTrackTitle(songName);
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title, and statusText changes along with it.
				String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio540155_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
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
	 * statusText is updated even when the view cannot be found, so the bundle and later
	 * comparisons still see the intended title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView == null)
		{
			return;
		}
		trackTitleView.setText(title);
	}

	/**
	 * True only when the cache service is connected, the path is non-empty and the file the
	 * service maps it to exists on disk.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null
		       && path != null
		       && path.length() > 0
		       && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the service is playing. It returns a Boolean telling whether any record changed,
	 * and onPostExecute then redraws the list.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Object>
	{
		/**
		 * Must be set before execute; every step reads the activity's playlist and services
		 * through it.
		 */
		Audio540155 activity;

		@Override
		protected final Object doInBackground(Void... params)
		{
			boolean changed = false;
			// Without a playlist or a connected cache service there is nothing to reconcile, and
			// the result is false.
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist == null)
				{
					return changed;
				}
				else
				{
					AudioCacheService service = activity.audioCacheService;
					return changed;
				}
			}
			// When canUseCache is false, fileExists below is always false, so complete records are
			// marked incomplete and DOWNLOADED records are reset to NONE.
			boolean wifiConnected = NetworkState.canUseCache();
			boolean cellConnected = NetworkState.canDownload();
			// With a service present, this loop also pushes the playback state into the cache
			// records. Without one, only the file check pass further down runs.
			if (activity.audioService != null)
			{
				// The service's current item counts only when it holds this playlist; otherwise an
				// empty item is used, so nothing matches it.
				boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int size = activity.playlist.size();
				int i = 0;
				while (i < size && !isCancelled())
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String url = item.uri;
						// Marks whether this row is the item the service is on.
						boolean currentlyPlaying = item.matches(currentItem);
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem ci = activity.audioCacheService.getCacheItem(url);
							// A record marked complete whose file is gone is set incomplete; a
							// DOWNLOADED record becomes complete when its file exists and NONE
							// when it does not.
							if (ci.complete)
							{
								boolean fileExists = wifiConnected && activity.cachedFileExists(url);
								if (!fileExists)
								{
									activity.audioCacheService.setItemComplete(url, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = wifiConnected && activity.cachedFileExists(url);
								if (fileExists)
								{
									activity.audioCacheService.setItemComplete(url, true);
								}
								else
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = ci.state;
							// Queued items start downloading when canDownload allows it, and only
							// if they are downloadable and not live streams.
							if (cellConnected && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else
							{
								// Records left as PLAYING or STREAMING for any item other than the
								// one the service plays are set to STOPPED.
								if (state == CacheItem.CacheState.PLAYING
								    || state == CacheItem.CacheState.STREAMING)
								{
									if (!playing
									    || !currentlyPlaying)
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}
						// The current item's record takes STREAMING, PLAYING or PAUSED from the
						// service state, even when it had no cache record before.
						if (playing && currentlyPlaying)
						{
							if (activity.audioService.isPlaying())
							{
								activity.audioCacheService.setItemState(
										url,
										activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
					++i;
				}
				return changed;
			}
			// Without a service the loop only checks files against complete and DOWNLOADED
			// records.
			int size = activity.playlist.size();
			int i = 0;
			while (i < size && !isCancelled())
			{
				AudioItem item = activity.playlist.getItem(i);
				if (item != null)
				{
					String url = item.uri;
					if (activity.audioCacheService.hasItem(url))
					{
						CacheItem ci = activity.audioCacheService.getCacheItem(url);
						if (ci.complete)
						{
							boolean fileExists = wifiConnected && activity.cachedFileExists(url);
							if (!fileExists)
							{
								activity.audioCacheService.setItemComplete(url, false);
								changed = true;
							}
						}
						else if (ci.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean fileExists = wifiConnected && activity.cachedFileExists(url);
							if (fileExists)
							{
								activity.audioCacheService.setItemComplete(url, true);
							}
							else
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
				++i;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Nothing is redrawn when the task was cancelled, nothing changed or the list view is
			// gone.
			Boolean changed = (Boolean) result;
			if (isCancelled() || !changed || activity.recyclerView == null)
			{
				return;
			}
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Builds the row context menu. Every entry uses its action as group id and the row index as
	 * item id, which onContextItemSelected reads back. An invalid index or a missing playlist
	 * gives no header and no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int selectedIndex)
	{
		if (playlist == null || !playlist.isValidIndex(selectedIndex))
		{
			return;
		}
		AudioItem item = playlist.getItem(selectedIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, //NON-NLS
			         selectedIndex, //NON-NLS
			         0,
			         R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony, matching the check in setMediaAsSound.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(CONTEXT_MENU_SET_AS_RINGTONE, //NON-NLS
			         selectedIndex, //NON-NLS
			         0,
			         R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, //NON-NLS
			         selectedIndex, //NON-NLS
			         0,
			         R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, //NON-NLS
			         selectedIndex, //NON-NLS
			         0,
			         R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, //NON-NLS
			         selectedIndex, //NON-NLS
			         0,
			         R.string.audio_context_menu_share);
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", MODE_PRIVATE); //NON-NLS
	}

	/**
	 * Returns the saved mode first. loadSavedRepeatMode supplies OFF as a default whenever
	 * preferences exist, so the playlist and service fallbacks apply only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A stored string that is not the name of a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls the list to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition()
	{
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION stored as 0, together with the
	 * playlist's player state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share entry is pinned to the toolbar when sharing is enabled. The refresh entry is kept
	 * only for expandable playlists, and any refresh progress requested earlier starts as soon as
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The inflater and menu go to the base class overload, which makes the value returned
		// here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * From Android 6.0 (API 23) writing system settings needs a user grant that
	 * Settings.System.canWrite reports; earlier versions always return true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED, meaning readable and writable.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Handles the playlist manager's answers. A loaded or expanded playlist replaces this
	 * screen's, gets the saved modes and is synced to the service. A failed load triggers
	 * expansion, and an expansion error hides the refresh progress; PLAYLIST_SAVED is registered
	 * but matches no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is evaluated before playlist is replaced, so it compares the service's
				// playlist with the old list.
				boolean serviceHasPlaylist = audioService != null
				                             && (audioService.getPlaylist() == null
				                                 || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio540155_PlaylistManager.getLoadedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist returns early for a service playing different items, and
					// the check above decides whether the service still receives the new list.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back through the manager; the expanded
					// branch skips this because the expand request already asked for saving.
					savePlaylist();
					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null
					    && isCurrentPlaylistPlaying()
					    && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too old saved playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// As in the loaded branch, this check runs against the old playlist before it is
				// replaced.
				boolean serviceHasPlaylist = audioService != null
				                             && (audioService.getPlaylist() == null
				                                 || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio540155_PlaylistManager.getLoadedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The progress is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must be the name of a PlaylistStatus constant, because
					// valueOf rejects anything else.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles toolbar and overflow items. Only the refresh, share, stop and go-to-current-track
	 * cases, and the repeat cases when a playlist exists, mark the item handled; the rest also
	 * pass it to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
				// The scroll position is saved first, so refreshList can restore it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the service's now playing text plus the URL for remote
				// items. Without a service track it comes from this playlist's current item, and
				// as a last resort it names the app.
				String shareText = ""; //NON-NLS
				if (audioService != null
				    && audioService.hasTrack())
				{
					String songTitle = audioService.getNowPlayingText();
					if (songTitle != null
					    && songTitle.length() > 0
					    && !songTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, songTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
					    && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null
				         && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// For example, with no track anywhere the text is listening_to formatted with the
				// app name.
				if (shareText.length() == 0)
				{
					String theme = AppDefaults.getAppName(this, themeIndex);
					shareText = getString(R.string.listening_to, theme);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain"); //NON-NLS
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
					                               null,
					                               this,
					                               audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The shuffle cases leave handled false, so the base class also receives the item.
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
			}
			break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
			}
			break;
			// Repeat changes are accepted only when a playlist exists; otherwise the base class
			// handles the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			// This only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			// For expandable playlists the manager's saved status decides: EXPANDED re-expands
			// from resources, SAVED reloads with a one-day age, and any other status does nothing.
			PlaylistStatus status = Audio540155_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		Object state = super.onRetainCustomNonConfigurationInstance();
		return state;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The seed
	 * playlist with id, modes and owner class is placed in the manager's static slot first, and
	 * the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.action.EXPAND",
		                           null,
		                           getApplicationContext(),
		                           Audio540155_PlaylistManager.class);
		// The builder gets no tracks here; it only carries the settings, and the manager fills in
		// the tracks from the four resource array ids.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio540155/playlist_2"; //NON-NLS
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		// The manager reads the seed from this static slot, so it has to be set before
		// startService.
		Audio540155_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540155_track_files);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540155_track_titles);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540155_track_descriptions);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540155_track_types);
		//noinspection HardCodedStringLiteral
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is asked to save after expanding, which is why the expanded branch of the
		// receiver does not save again.
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use with this activity as item
	 * click and context menu listener, and otherwise swapping the playlist into the existing
	 * adapter. It then restores the scroll position and performs a pending auto play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		boolean hasAdapter = recyclerView.getAdapter() != null;
		if (!hasAdapter)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540155));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position is restored after every playlist change, so a refresh keeps the
		// user's place.
		restoreListPosition();
		if (playlist != null
		    && audioService != null)
		{
			// Same rule as in onServiceConnected: a service that is stopped, or paused on another
			// playlist, starts the requested track or row 0. The request is cleared either way.
			if (autoPlayTrackIndex >= 0)
			{
				Playlist p = audioService.getPlaylist();
				boolean serviceHasPlaylist = playlist.isSameAs(p);
				if (audioService.isStopped()
				    || (audioService.isPaused() && !serviceHasPlaylist))
				{
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				Playlist p = audioService.getPlaylist();
				boolean serviceHasPlaylist = playlist.isSameAs(p);
				if (audioService.isStopped()
				    || (audioService.isPaused() && !serviceHasPlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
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
	 * Saves the track info dialog state and the refresh and status state. A pending fetch item is
	 * saved only while it is still set, and the scroll offset only while the dialog is showing and
	 * its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable(TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the cache service and the playback service and registers the playback, set-ringtone
	 * and playlist manager receivers. Each receiver is created only while its field is null, so a
	 * second onStart without onStop does not register twice. broadcastManager comes from onCreate,
	 * which always runs first.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// The cache service keeps the download state of the tracks; it gets this screen's cache files.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// The player type is read from preferences, while the start intent below always carries
		// player type 0.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action intent with BIND_AUTO_CREATE, and serviceConnection
		// finishes the work on connect.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent startIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START",
			                                null,
			                                this,
			                                AudioService.class);
			startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The controls are refreshed right away; with no service yet this shows the reset no_track
		// state.
		refreshPlaybackUi();
	}

	/**
	 * Rebuilds the control bar from the service. When the service is absent or holds another
	 * playlist everything resets to 0:00 and no_track; otherwise the bar takes the duration,
	 * position and title from the service, the progress poll starts while playing, and a seek
	 * listener is installed.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is always looked up again, because onStop drops it.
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
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			// Without a track, the bar is enabled and left at 0.
			if (audioService.hasTrack())
			{
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The service title is shown only when no real title is displayed yet, so an error
				// message or restored text is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime != -1)
				{
					setTotalTimeText(TimeFormatter.format(totalTime));
				}
				else
				{
					setTotalTimeText("0:00");
				}
				// The progress poll is scheduled for one second ahead and repeats itself while the
				// service keeps playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar,
				                              int progress,
				                              boolean fromUser)
				{
					// Only user drags seek, and only while the service holds this playlist. The
					// time label follows the drag in every case.
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Asks the manager to save this screen's playlist. The playlist travels through the manager's
	 * static slot, which must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540155.PlaylistManager.action.SAVE",
		                           null,
		                           this,
		                           Audio540155_PlaylistManager.class);
		//noinspection HardCodedStringLiteral
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio540155_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Releases what onStart and onCreate set up: it unbinds both services, unregisters the three
	 * receivers, cancels the sync task and drops cached views. Expandable playlists are saved
	 * first unless the manager is already saving or expanding.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (playlistExpandable)
		{
			if (!Audio540155_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding still in progress is also released, matching the guard in onStart.
		if (serviceBound || bindingInProgress)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindingInProgress = false;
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
		// These view references are dropped, so refreshPlaybackUi and setTrackTitle look the views
		// up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stops the blink timer and leaves the time label visible. Nothing happens until the label has
	 * been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the timer that alternates the time label's visibility.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Expands the refresh item's action view when the menu item exists. Otherwise it sets
	 * progressRunning so onCreateOptionsMenu can start the progress once the item is created.
	 */
	private void showRefreshAction()
	{
		boolean progress;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}
		else
		{
			progress = true;
		}
		progressRunning = progress;
	}

	/**
	 * Collapses the refresh action view if it exists and clears any deferred start.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Continues a set-as-sound request with the stored track when the storage permission was
	 * granted. A denial does nothing, and other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_SET_AS_RINGTONE:
				if (grantResults.length > 0
				    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setMediaAsSound(permissionTrackIndex,
					                        RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
				if (grantResults.length > 0
				    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setMediaAsSound(permissionTrackIndex,
					                        RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_SET_AS_ALARM_SOUND:
				if (grantResults.length > 0
				    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setMediaAsSound(permissionTrackIndex,
					                        RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared in every case, so a later result cannot reuse it.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Continues the permission chain after the write-settings screen returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Code 50 comes from requestWriteSettingsPermission. If writing is now allowed and an
			// action is pending, the storage permission step follows; otherwise the flow ends.
			case 50:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					{
						requestSoundPermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reports whether the device has a phone radio; if the telephony service is not available the
	 * device is treated as having one.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
		{
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material"); //NON-NLS
	}

	/**
	 * Creates the two track info dialogs. The inflated details view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it, and OK or cancel clears
	 * showingTrackInfo.
	 */
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				                                               .setView(trackInfoView)
				                                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				                                               {
					                                               @Override
					                                               public void onClick(DialogInterface dialog, int which)
					                                               {
						                                               showingTrackInfo = false;
					                                               }
				                                               })
				                                               .setOnCancelListener(new DialogInterface.OnCancelListener()
				                                               {
					                                               @Override
					                                               public void onCancel(DialogInterface dialog)
					                                               {
						                                               showingTrackInfo = false;
					                                               }
				                                               })
				                                               .create();
				break;
			// Cancelling the progress dialog cancels the running fetch and drops the pending item,
			// so no result dialog follows.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the details dialog it fills each section and hides a section's
	 * heading, divider and text when its field is empty. For the progress dialog it starts the
	 * fetch that suits the pending item.
	 */
	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
						                    ? trackInfoTitle
						                    : getString(R.string.track_has_no_title);
						title.setText(trackTitle);
					}
					// Each section is a trio of heading, divider line and text; any of the three
					// may be missing from the layout, so each is null-checked.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll offset is applied in a posted runnable so it runs after
							// the new text has been laid out; a restored offset such as 240 then
							// lands on the same passage.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// A null pending item means nothing to fetch, which is handled by the posted error
				// runnable below.
				if (trackInfoItem != null)
				{
					final AudioItem item = trackInfoItem;
					// Live streams get stream info unless their URI matches lastBadHtml, in which
					// case the empty info is shown directly without a fetch.
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							trackInfoItem = item;
							Audio540155_StreamInfoListener listener = new Audio540155_StreamInfoListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						Audio540155_TrackInfoListener listener = new Audio540155_TrackInfoListener(this, item);
						// Asset tracks are read from the app assets and other tracks through a
						// remote info task; both report to the same listener.
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try
							{
								String filePath = item.uri;
								// The playlist folder, when set, prefixes the asset path; for
								// example folder "audio" and URI "a.mp3" open "audio/a.mp3".
								String folderName = (playlist != null) ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName))
								{
									filePath = folderName + "/" + filePath;
								}
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the request is dropped and the
								// info dialog shows the item's own fields.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Audio540155_TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to fetch, so the dialog is removed
					// after showDialog has returned, with a toast.
					if (handler != null)
					{
						handler.post(new Audio540155_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Dispatches a row context menu choice. The item id holds the row index from
	 * onCreateItemContextMenu and the group id holds the action, while items with id -1 go
	 * straight to the base class.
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
		switch (groupId)
		{
			// The item becomes the pending fetch and the progress dialog opens; onPrepareDialog
			// starts the actual fetch.
			case CONTEXT_MENU_SHOW_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_RINGTONE:
				if (ringtoneEnabled)
				{
					// Setting a sound is a two-step chain: the write-settings grant first if
					// needed, then the storage permission, then setMediaAsSound.
					if (canWriteSettings())
					{
						requestSoundPermission(CONTEXT_MENU_SET_AS_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE, itemId);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case CONTEXT_MENU_SET_AS_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(CONTEXT_MENU_SET_AS_ALARM_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_ALARM_SOUND, itemId);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);
							// Empty share text falls back to naming the app, as in the toolbar
							// share.
							if (shareText.length() == 0)
							{
								String theme = AppDefaults.getAppName(this, themeIndex);
								shareText = getString(R.string.listening_to, theme);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain"); //NON-NLS
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this,
							               R.string.error_could_not_get_selected_item,
							               Toast.LENGTH_LONG).show();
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
			// Builds a PendingIntent that plays this row through the service with its index,
			// playlist id, manager prefix, title and an embedded PendingIntent that reloads the
			// playlist. It then hands it to the cache service as the autoplay action after
			// downloading; the service is started directly when not bound.
			case CONTEXT_MENU_STREAM:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null
					    && audioItem.isDownloadable()
					    && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next, and
						// since request codes are part of PendingIntent identity, earlier ones are
						// not reused or overwritten.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", //NON-NLS
						                               null,
						                               this,
						                               AudioService.class);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
						if (p != null)
						{
							playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
						                    Audio540155_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
						}
						Intent loadIntent = Audio540155_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
						                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
								                            null,
								                            getApplicationContext(),
								                            AudioCacheService.class);
								downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(Audio540155.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads go through the bound cache service, or through a started DOWNLOAD intent
			// without autoplay when it is not bound; live streams and non-downloadable items are
			// skipped.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null
					    && audioItem.isDownloadable()
					    && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
							                           null,
							                           getApplicationContext(),
							                           AudioCacheService.class);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it the choice does
			// nothing.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Play and resume both restart playback at this row through playTrackAt.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_RESUME:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and this row is its
			// current track.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null)
				{
					if (playlist != null
					    && playlist.isSameAs(audioService.getPlaylist())
					    && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
						                           null,
						                           this,
						                           audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null)
				{
					if (playlist != null
					    && playlist.isSameAs(audioService.getPlaylist())
					    && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
						                           null,
						                           this,
						                           audioService.getClass());
						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_SEEK_TO_BEGINNING:
				if (audioService != null && playlist != null)
				{
					// For the current track the service seeks to 0 and the cache progress resets.
					// For any other row only the cache progress resets, which needs the cache
					// service. The list is redrawn only if something was reset.
					boolean sendUpdate = false;
					if (playlist.isSameAs(audioService.getPlaylist())
					    && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							String url = playlist.getUri(itemId);
							audioCacheService.setItemProgress(url, 0);
						}
						sendUpdate = true;
					}
					else if (audioCacheService != null)
					{
						String url = playlist.getUri(itemId);
						audioCacheService.setItemProgress(url, 0);
						sendUpdate = true;
					}
					if (sendUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deleting a cached file goes through the bound cache service, or through a started
			// DELETE intent when it is not bound.
			case CONTEXT_MENU_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
							                           null,
							                           getApplicationContext(),
							                           AudioCacheService.class);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Called with the swatch colors: a muted swatch of -1 leaves the control bar background
	 * unchanged. The theme color goes to applyColorTheme, where -1 falls back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedSwatchColor, int themeColor)
	{
		if (mutedSwatchColor != -1)
		{
			toolbarColor = mutedSwatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(themeColor);
	}

	/**
	 * Sets up views, restores saved state and decides how the playlist comes into being. If the
	 * manager is idle, expandable playlists are loaded through it and others are built straight
	 * from resources. If the manager is busy, only the expandable flag and progress state are set,
	 * and its broadcast supplies the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// broadcastManager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio540155_activity_title);
		final ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
		if (toolbarStub != null)
		{
			toolbarStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking an
			// id from the stub.
			toolbarStub.setInflatedId(View.NO_ID);
			View root = toolbarStub.inflate();
			if (root == null)
			{
				toolbarStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}
		// The list and its layout manager must exist before refreshList and restoreListPosition
		// run below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1)
		{
			themeIndex = AppDefaults.getAppNameId(this);
		}
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			// A saved pending fetch item means a fetch must resume, so it counts like an open
			// dialog when choosing the load age.
			trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO);
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Auto play is read only on a fresh start, so a recreated activity does not start the
			// track again.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio540155_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
			     R.array.Audio540155_track_types,
			     R.array.Audio540155_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// For example, with no dialog open or pending the load allows a saved playlist up
				// to one day old; otherwise zero is passed.
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo
				                    ? AlarmManager.INTERVAL_DAY
				                    : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the saved modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio540155/playlist_2"; //NON-NLS
				builder = builder.fromResources(this,
				                                R.array.Audio540155_track_files,
				                                R.array.Audio540155_track_titles,
				                                R.array.Audio540155_track_descriptions,
				                                R.array.Audio540155_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
				                                                               R.array.Audio540155_track_types,
				                                                               R.array.Audio540155_track_files);
			}
			// Progress is shown while the manager is still expanding; its PLAYLIST_EXPANDED or
			// ERROR broadcast hides it.
			if (Audio540155_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		applyColorTheme(-1);
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the base teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
		if (shuffleGroup != null)
		{
			SubMenu subShuffleGroup = shuffleGroup.getSubMenu();
			if (subShuffleGroup != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						             ? R.id.shuffle_mode_off
						             : R.id.shuffle_mode_on;
				MenuItem item = subShuffleGroup.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
		if (repeatGroup != null)
		{
			SubMenu subRepeatGroup = repeatGroup.getSubMenu();
			if (subRepeatGroup != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = subRepeatGroup.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the control bar buttons. Play and the transport actions go to the service as
	 * intents; previous and next only move the selection locally when the service is not on this
	 * playlist; the indicators toggle or cycle the modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Play hands this playlist to the service and starts its current index, or
					// index 0 when there is no playlist.
					int trackIndex = playlist != null
					                 ? playlist.getCurrentIndex()
					                 : 0;
					Intent intent = new Intent(audioService.getPlayAction(),
					                           null,
					                           this,
					                           audioService.getClass());
					intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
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
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on this playlist the service skips to the previous track.
				// Otherwise only the local selection moves and the list is redrawn, and nothing
				// plays.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
					                           null,
					                           this,
					                           audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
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
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(),
					                           null,
					                           this,
					                           audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast saying which is
				// now on.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, message);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, message);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
					default:
						break;
				}
			}
		}
	}
}
