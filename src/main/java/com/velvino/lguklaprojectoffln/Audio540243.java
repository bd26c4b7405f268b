/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService: it sends
 * the service play, pause, stop, previous and next intents and follows the service's state through
 * local broadcasts, which update the seek bar, times, title and play/pause buttons. The playlist
 * is either built from resource arrays in onCreate or loaded and expanded by the playlist manager
 * service, whose broadcasts hand the result back so it can be shared with the player service. A
 * second binding, to AudioCacheService, tracks download and cache state for the rows and serves
 * the context menu's download, delete and reset actions. Shuffle and repeat modes are kept in
 * shared preferences and take precedence over a playlist's own modes. Bindings and receivers are
 * set up in onStart and released in onStop; the context menu can also set a track as a ringtone
 * after permission round trips and open a track info dialog that background tasks fill.
 */
package com.velvino.lguklaprojectoffln;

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

import com.velvino.lguklaprojectoffln.Playlist.AdvanceReason;
import com.velvino.lguklaprojectoffln.Playlist.PlaylistBuilder;
import com.velvino.lguklaprojectoffln.Playlist.PlaylistSource;
import com.velvino.lguklaprojectoffln.Playlist.RepeatMode;
import com.velvino.lguklaprojectoffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for playback of a playlist of audio tracks.
 */
public class Audio540243 extends AndromoActivity
	implements 
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Its onReceive body is empty, so any broadcast delivered to an instance has no effect on the
	 * activity.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}
	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk and, when
	 * the player service is bound, with the current playback state. doInBackground dereferences
	 * activity without a null check, so the field must be set before execute. The Boolean it
	 * returns tells onPostExecute whether any entry changed and the list rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio540243 activity;
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast holds; the value is unboxed in
			// the test below.
			Boolean synced = (Boolean)result;
			// A cancelled task, or a run that changed nothing, leaves the list alone; recyclerView
			// may be null, so it is checked before its adapter is fetched.
			if (!isCancelled() && synced && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Runs on background thread.
		@Override
		protected final Object doInBackground(Object[] params) 
		{
			// Set to true whenever an entry's state or complete flag is written, and returned as
			// the task result.
			boolean cacheUpdated = false;
			// Without both a playlist and a bound cache service there is nothing to reconcile, and
			// the result stays false.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both network checks are read once per run, so a change in connectivity during
				// the loop is only seen by the next run.
				boolean cacheOK = NetworkState.canUseCache();
				boolean downloadOK = NetworkState.canDownload();
				if (activity.audioService != null)
				{
					// When the service plays a different playlist, currentItem is
					// AudioItem.empty(). isCurrentItem is only acted on below together with
					// isCurrent, so entries of a playlist that is not being played are never
					// marked as playing or paused.
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					// isCancelled is tested on every pass, so the cancel(true) from onStop ends
					// the walk between items.
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri; 
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A complete entry is downgraded to incomplete when its file is
								// missing or the cache may not be used now, so rows never offer a
								// cached file that can't be played.
								if (cacheItem.complete)
								{
									if (!(cacheOK && activity.cachedFileExists(uri)))
									{
										activity.audioCacheService.setItemComplete(uri, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry that is not yet complete is settled here:
									// it is marked complete when the file exists and the cache may
									// be used, and otherwise put back to NONE. Either way the row
									// changes.
									if (cacheOK && activity.cachedFileExists(uri))
									{
										activity.audioCacheService.setItemComplete(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED entry is handed to downloadFile only when downloading
								// is allowed and the item is downloadable and not a live stream;
								// other queued entries stay queued for a later run.
								if (downloadOK && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									if (!isCurrent || !isCurrentItem)
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}
							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service leaves it untouched. This runs even when hasItem was false
							// above.
							if (isCurrent && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									cacheUpdated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// With no player service bound only the file checks run; playback states such
					// as PLAYING are not touched.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri; 
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete)
								{
									if (!(cacheOK && activity.cachedFileExists(uri)))
									{
										activity.audioCacheService.setItemComplete(uri, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheOK && activity.cachedFileExists(uri))
									{
										activity.audioCacheService.setItemComplete(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// When the cache service is not bound the task reports no change, so onPostExecute
			// does not redraw.
			return cacheUpdated;
		}
	}
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	// Overall theme index (-1 = default).
	int themeIndex = -1;
	// Song info dialog.
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
	 * live view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings fill dialog 2. They are saved and restored with the instance state, so the
	 * dialog shows the same text after recreation. showTrackInfo fills the title, listener text
	 * and description and blanks artist, album and year.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Streaming track info display.
	AudioItem pendingTrackInfoItem;
	/**
	 * The info task started by onPrepareDialog for dialog 3. It is kept so that cancelling the
	 * progress dialog, or onDestroy, can cancel it, and it is nulled once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri compared by isNewStatusHtml. When a live stream's uri equals it, dialog 3 skips the
	 * fetch and shows the info dialog without listener statistics. Saved under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	// Whether the playlist can be expanded.
	private boolean playlistExpandable;
	// Whether to start playback as soon as the service and playlist are ready.
	private boolean autoPlayPending;
	// Whether the activity is being retained across a configuration change.
	private boolean retainingInstance;
	// List of tracks.
	protected RecyclerView recyclerView;
	// Layout manager for the RecyclerView.
	protected LinearLayoutManager layoutManager;
	// Toolbar color.
	private int toolbarColor;
	// Status text.
	private String statusText;
	// Refresh menu item.
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh progress display was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it and hideRefreshAction clears it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	// Used to manage cache entries.
	private AudioCacheService audioCacheService;
	// Reference to the service.
	private AudioService audioService;
	/**
	 * The three receivers are registered on the local broadcast manager in onStart, and
	 * unregistered and nulled in onStop. The null checks make each register and unregister happen
	 * once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	// Interface to playlist and playback source.
	private Playlist playlist;
	// Request for selected item context menu action that requires permission.
	private int pendingRequestType = -1;
	/**
	 * Together with pendingRequestType, holds a context menu request across the permission and
	 * settings round trips; -1 means none. The type is 1, 2 or 3 for ringtone, notification or
	 * alarm.
	 */
	private int pendingRequestTrack = -1;
	// Player type loaded from preferences.
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of one already on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	private CacheRequest cacheLoader;
	/**
	 * Result of bindService for the cache connection; onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and nulled in onStop when present.
	 */
	private CacheSyncTask cacheTask;
	// Seekbar for scrubbing through playing track.
	private SeekBar seekBar;
	// Text indicating current time position in playing track.
	private TextView currentTimeText;
	// Text indicating total song time of playing track.
	private TextView totalTimeText;
	// Text indicating song title of track to play.
	private TextView trackTitleText;
	// Buttons for starting and stopping playback of tracks.
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both colors start as 0xDFFFFFFF, a partly transparent white, and applyColorTheme replaces
	 * them. primaryColor tints the transport controls and texts; tintColor tints the shuffle and
	 * repeat indicators while their mode is off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	// Flag indicating whether we have called bind on the service.
	private boolean serviceBound = false;
	/**
	 * True between a bindService call and onServiceConnected. onStart won't bind again while it is
	 * set, and onStop still unbinds in that window.
	 */
	private boolean bindPending = false;
	/**
	 * These flags gate the context menu entries and their handlers; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility that the next blink tick applies to the current time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so it posts there.
	 * showTrackInfo and onPrepareDialog use it to run dialog work from task callbacks.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	// Request to autoplay a specific track given by the intent.
	private int autoPlayTrack = -1;
	
	/**
	 * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Sets primaryColor and tintColor and applies them to whichever control views exist. The value
	 * 0xFFFFFFFF, which onCreate passes, means take the primary color from the theme named by the
	 * toolbar_theme attribute; if that attribute resolves to 0, primaryColor keeps its previous
	 * value. tintColor is the toolbar theme's secondary color, computed with primaryColor as an
	 * argument, or primaryColor when there is no toolbar theme.
	 */
	private void applyColorTheme(int color)
	{
		if (color == 0xFFFFFFFF)
		{
	    	int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    	if (toolbarThemeId != 0)
	    	{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
				primaryColor = color;
	    	}
		}
		else
		{
			primaryColor = color;
		}
		tintColor = primaryColor;
    	int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (toolbarThemeId != 0)
    	{
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), primaryColor);
    	}
		
		ImageView view;
		view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get tintColor here; updateShuffleIndicator and updateRepeatIndicator
		// later switch an active mode to primaryColor.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	// 
	// Audio playback.
	//

	private void requestWriteSettings(int type, int item)
	{
		// The type and track are stored before the dialog opens, so onActivityResult can resume
		// the request once the system settings screen returns. The negative button, any other
		// button and cancelling the dialog all clear them.
		pendingRequestType = type;
		pendingRequestTrack = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user lets this package modify system
						// settings; the result comes back to onActivityResult with request code
						// 50.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
			});
	}
	
	/**
	 * Sets track item as the ringtone (type 1), notification sound (2) or alarm sound (3), first
	 * asking for permission to write external storage when it is missing. The type doubles as the
	 * permission request code, so onRequestPermissionsResult can map codes 1 to 3 back to a
	 * ringtone type and use pendingRequestTrack. On that path the method returns with the pending
	 * fields still set.
	 */
	private void requestSaveRingtone(final int type, final int item)
	{
		pendingRequestType = type;
		pendingRequestTrack = item;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, a confirm dialog explains first
			// and only its positive button makes the request; otherwise the request is made right
			// away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio540243.this,
										new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingRequestTrack = -1;
						}
					});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// Permission is already granted here, so the sound is set now; a type outside 1 to 3
		// matches no case and only clears the pending request.
		int ringtoneType;
		switch (type)
		{
		case 1:
			ringtoneType = RingtoneManager.TYPE_RINGTONE;
			setAsRingtone(item, ringtoneType);
			break;
		case 2:
			ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
			setAsRingtone(item, ringtoneType);
			break;
		case 3:
			ringtoneType = RingtoneManager.TYPE_ALARM;
			setAsRingtone(item, ringtoneType);
			break;
		}
		// Clear the pending request.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, with maxAge as the
	 * MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Use intent service to avoid blocking the UI thread.
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.action.LOAD", null,
				this,
				Audio540243_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540243_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Builds share text. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)"; for a stream the uri follows after a space. With no title the uri alone is used, and
	 * with no item the inner text is empty. A non-empty result is wrapped in the listening_to
	 * format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0; 
			boolean hasAlbum = album != null && album.length() > 0; 
			boolean hasYear = year != null && year.length() > 0; 
			text = item.title;
			// With only an album, title Song and album B give Song (B); with none of artist, album
			// or year, no parentheses are added.
			if (hasArtist || hasAlbum || hasYear)
			{
				text += " (";
				if (hasArtist)
				{
					text += artist;
					if (hasAlbum)
					{
						text += (", " + album);
					}
					if (hasYear)
					{
						text += (", " + year);
					}
				}
				else if (hasAlbum)
				{
					text += album;
					if (hasYear)
					{
						text += (", " + year);
					}
				}
				else if (hasYear)
				{
					text += year;
				}
				text += ")";
			}
			// item.type is dereferenced without a check, so items reaching here need a type.
			if (item.type.isLiveStream())
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			text = item.uri;
		}
		// An empty result stays empty so that callers can fall back to the app name.
		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
		return text;
	}
	
	/**
	 * Called with the result of an info task, possibly off the main thread, so the dialog work is
	 * posted to mainHandler. It forgets the task and the pending item, removes progress dialog 3,
	 * fills the track info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						String lineSeparatorText = System.getProperty("line.separator");
						String descriptionText;
						String shoutcastText;
						// info is compared by reference with StreamInfo.empty(). That exact
						// object, which onPrepareDialog passes when it skips a fetch, or null
						// gives a dialog with only the title and description.
						if ((info != null) && (info != StreamInfo.empty()))
						{
							descriptionText = item.title;
							if (info.getSongTitle().length() > 0)
							{
								descriptionText += lineSeparatorText + lineSeparatorText + info.getSongTitle();
							}
							// A nonzero status selects the online text; the five lines below are
							// joined with the platform line separator.
							String online = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
							String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
							String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
							String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

							shoutcastText = online + lineSeparatorText +
									listeners + lineSeparatorText +
									peakListeners + lineSeparatorText +
									maxListeners + lineSeparatorText +
									bitrate;
						}
						else
						{
							descriptionText = item.title;
							shoutcastText = "";
						}
						trackInfoTitle = descriptionText;
						trackInfoShoutcast = shoutcastText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewStatusHtml(item.uri);
					}
				});
		}
	}

	/** Forgets the finished info task, so a cancel of the progress dialog finds nothing to cancel. */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	/** Forgets the item the info was asked for, so onSaveInstanceState no longer saves it. */
	void clearTrackInfoItem()
	{
		pendingTrackInfoItem = null;
	}

	/** New track info opens at the top of the dialog. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Returns true when status is non-null and differs from lastBadHtml, compared with
	 * String.equals; null always gives false.
	 */
	private boolean isNewStatusHtml(String status)
	{
		boolean isNew = ((status != null) && !status.equals(lastBadHtml));
		return isNew;
	}
	
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, saves it to
	 * preferences, and shows a toast when a message is given. In SHUFFLE the local playlist is
	 * reshuffled every time the mode is set.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist sp = (audioService != null ? audioService.getPlaylist() : null);
		if (sp != null)
		{
			sp.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// isSame is true when the service's order differs from the local one, or when
				// there is no local playlist. Only then is the service's playlist shuffled, so a
				// service playlist already in the local order is not shuffled a second time.
				boolean isSame = (playlist != null ? !sp.hasSameOrder(playlist) : true);
				if (isSame)
				{
					sp.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings = getAudioPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// Saved under PLAYLIST_MODE by enum name, and read back by getSavedShuffleMode
				// with valueOf. commit writes synchronously on the calling thread.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and colors it with primaryColor; SEQUENTIAL and any other
	 * mode reset the shuffle drawable and color it with tintColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Mirrors setShuffleMode for repeat: the service, the local playlist, the indicator and the
	 * REPEAT_MODE preference are all updated, the service first.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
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
		SharedPreferences settings = getAudioPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// default is listed with OFF, so any unexpected mode is drawn as off.
			switch (repeatMode)
			{
			default:
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				// This second setColorFilter replaces the filter set on the line above, so
				// primaryColor is what shows.
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 keeps the current background. The text color is always passed on, so
		// applyColorTheme runs on every call.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar != null)
			{
				toolbar.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	// Common services used by the activity.

	private static boolean isExternalStorageMounted()
	{
		// True only for MEDIA_MOUNTED; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as telephony present; only a device reporting
		// PHONE_TYPE_NONE returns false.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23, writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean cachedFileExists(String path)
	{
		// False for a null or empty path, or when the cache service isn't bound; otherwise checks
		// for the file at the path the cache service maps the uri to.
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
	
	private void showConfirmDialog(
    		String message,
    		DialogInterface.OnClickListener clickListener,
    		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by its which argument;
		// cancelListener covers cancelling the dialog, for example with back.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, clickListener)
			.setNegativeButton(R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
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

	// 
	// Activity lifecycle.
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean resumePlaying = false;

		setToolbarTitle(R.string.Audio540243_activity_title);

		// The music controls layout is inflated into the stub. setInflatedId(View.NO_ID) lets the
		// inflated view keep its own id rather than take one from the stub.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Clicks on all six controls go to onClick, which dispatches on the view id.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
        // recyclerView is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		{
			themeIndex = AppDefaults.getAppNameId(this);
		}

		// If we're recreating the Activity for a theme change.
		if (savedInstanceState != null)
		{
			// A saved state means the activity is being recreated; the keys match those written in
			// onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// resumePlaying becomes true when the info dialog was open or an info fetch was
			// pending. In that case the playlist load below gets maxAge 0 instead of 86400000.
			resumePlaying = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				resumePlaying = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on first creation, so a recreated activity doesn't start
		// the track again.
		if (intent != null && savedInstanceState == null)
		{
			int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayTrack = trackIndex;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the playlist manager isn't already loading or expanding, an expandable playlist is
		// loaded asynchronously and any other playlist is built from the resource arrays right
		// here. When the manager is busy, no new request is made, and its result arrives later
		// through PlaylistManagerReceiver, which onStart registers.
		if (!Audio540243_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540243_track_types, R.array.Audio540243_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
				long maxAge = 86400000L;
				if (showingTrackInfo || resumePlaying)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// The same id that expandPlaylist gives its playlist.
				builder.id = "Audio540243/playlist_32";
				builder = builder
				.fromResources(this,
					R.array.Audio540243_track_files,
					R.array.Audio540243_track_titles,
					R.array.Audio540243_track_descriptions,
					R.array.Audio540243_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				// The effective modes come from preferences first, so the built playlist starts in
				// the last mode the user chose.
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On first creation while the manager is busy, expandability is still worked out
				// so that the refresh item stays in the menu.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio540243_track_types, R.array.Audio540243_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean isExpanding = Audio540243_PlaylistManager.isExpanding(this);
			if (isExpanding)
			{
				// If the menu item doesn't exist yet, this only sets progressPending for
				// onCreateOptionsMenu.
				showRefreshAction();
			}
		}

		// Add the volume control for music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the ad control at the bottom of the activity.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// 0xFFFFFFFF makes applyColorTheme use the toolbar theme's primary color.
		applyColorTheme(0xFFFFFFFF);
	}

	@Override
	protected boolean isDetailActivity()
	{
		// This is not a detail.
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio540243_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled, the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only when the refresh action is needed, and a progress display
		// requested earlier is replayed now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is shown and checks the submenu entries that match the effective
		// modes. Any shuffle mode other than SEQUENTIAL checks shuffle on, and any repeat mode
		// other than ONE_TRACK or ALL_TRACKS checks repeat off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem modeItem = subMenu.findItem(
						getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getEffectiveRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					modeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = subMenu.findItem(modeItemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A false result hands the item on to the superclass in the return statement. The shuffle
		// entries take effect here and still reach the superclass.
		boolean result = true;
		switch (item.getItemId())
		{
		case R.id.refresh:
			// Reload the playlist.
			saveListPosition();
			// The scroll position was saved just before this, so restoreListPosition can return to
			// it when the expanded playlist arrives.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat changes need a local playlist; without one the item goes on to the
			// superclass.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			// Create the text message with a string.
			String content = "";
			// The service's now playing text is preferred, and a title equal to the no_track
			// string is ignored. A live stream's uri is appended, so now playing text Radio with
			// uri U gives the listening_to text for Radio, followed by a space and U.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					content = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.type.isLiveStream())
				{
					if (content.length() > 0)
					{
						content += " ";
					}
					content += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service track, the local playlist's current item is used through
				// buildNowPlayingText. If nothing gives text, the app name fills the listening_to
				// format.
				content = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (content.length() == 0)
			{
				content = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(intent);
			break;
		default:
			result = false;
			break;
		}
		
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Context menu items carry the track position as item id and the action as group id, as
		// added in onCreateItemContextMenu. An id of -1 goes straight to the superclass.
		int position = menuItem.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId())
		{
		// Set as ringtone
		case 1:
			// When this app may write system settings, the storage permission step comes next.
			// Otherwise the user is first sent to grant that, and onActivityResult resumes with
			// the same type and position.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestSaveRingtone(1, position);
				}
				else
				{
					requestWriteSettings(1, position);
				}
			}
			break;
		// Set as notification sound
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestSaveRingtone(2, position);
				}
				else
				{
					requestWriteSettings(2, position);
				}
			}
			break;
		// Set as alarm sound
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestSaveRingtone(3, position);
				}
				else
				{
					requestWriteSettings(3, position);
				}
			}
			break;
		// Share track info
		case 4:
			// Share builds its text from the chosen row's item, not from the playing track, and
			// falls back to the app name when the item has neither a title nor a uri.
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						String content = "";
						content = buildNowPlayingText(item);
						if (content.length() == 0)
						{
							content = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, content);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		// Show track info
		case 6:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					// Dialog 3 is the progress dialog; its onPrepareDialog reads
					// pendingTrackInfoItem and starts the matching info task.
					pendingTrackInfoItem = item;
					showDialog(3);
				}
			}
			break;
		// Play track
		case 14:
		case 15:
			// Groups 14 and 15 both play the chosen track.
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause track
		case 16:
			if ((audioService != null) && (playlist != null))
			{
				// If the playing track is in the selected playlist.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Pause and stop act only on the track that is current in the service's copy of
				// this playlist; a request for any other row is ignored. startIndex and
				// auto-resume are reset before the intent is sent.
				if (isSame && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		// Stop track
		case 17:
			if ((audioService != null) && (playlist != null))
			{
				// If the playing track is in the selected playlist.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (isSame && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		// Reset track to start
		case 18:
			if ((audioService != null) && (playlist != null))
			{
				// If the playing track is in the selected playlist.
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				boolean hasChanges = false;
				// For the current track the player seeks to 0 and the cached progress is cleared.
				// For any other track only the cached progress is cleared, which needs the cache
				// service. The rows are redrawn when anything changed.
				if (isSame && playlist.isCurrentIndex(position))
				{
					hasChanges = true;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						String uri = playlist.getUri(position);
						audioCacheService.setItemProgress(uri, 0);
					}
				}
				else
				{
					if (audioCacheService != null)
					{
						String uri = playlist.getUri(position);
						audioCacheService.setItemProgress(uri, 0);
						hasChanges = true;
					}
				}
				if (hasChanges)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Delete from cache
		case 19:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					// With the cache service bound the entry is deleted directly; otherwise a
					// DELETE intent starts the service with the uri.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCached(item.uri);
					}
					else
					{
						// Fall back to starting the cache service.
						Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		// Download track (autoplay)
		case 11:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
				{
					// Downloads the track and has the cache service play it when done. A PLAY
					// intent for AudioService, carrying the track index, the playlist id and a
					// nested intent that reloads the playlist file, is wrapped in a PendingIntent
					// and handed over. Each PendingIntent gets its own code from
					// RequestCodes.next(), since the platform treats intents that differ only in
					// extras as the same PendingIntent.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent autoplayIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null,
							this,
							AudioService.class);
					autoplayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
					autoplayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						autoplayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					autoplayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
							Audio540243_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						autoplayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
					}
					Intent loadIntent = Audio540243_PlaylistManager.createLoadIntent(this, "Audio540243_playlist.json");
					autoplayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
					if (playIntent != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(item.uri, false, true, playIntent);
						}
						else
						{
							// Fall back to starting the cache service.
							Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download track
		case 12:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					// Live streams and items not marked downloadable are skipped without a
					// message.
					if (item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(item.uri);
						}
						else
						{
							// Fall back to starting the cache service.
							Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		// Cancel download
		case 13:
			// Cancelling needs a bound cache service; there is no intent fallback for it.
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is refreshed on return. An EXPANDED status re-runs the
		// expansion, SAVED reloads the file with the 24-hour limit, and any other status changes
		// nothing.
		if (playlistExpandable)
		{
	        AdManager.refresh();
			PlaylistStatus status = Audio540243_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart ()
	{
		super.onStart();
		// The cache service keeps the download state of the tracks; it gets this screen's cache files.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		streamType = PodcastPreferences.getPlayerType(this);

		// Connect to the player service.
		if (!serviceBound && !bindPending)
		{
	        // bindPending is set before the player binding, so a second onStart won't bind again
	        // before onServiceConnected sets serviceBound. The cache binding above keeps
	        // bindService's result in cacheBound instead, so a failed bind is not unbound in
	        // onStop.
	        bindPending = true;
	        Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null,
				this,
				AudioService.class);
			intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
        {
			// The service's state, text, position, track and error broadcasts all go to
			// AudioServiceReceiver, which ignores them unless the service is on this playlist.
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
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null)
        	{
        		broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        	}
        }

		// Make sure the buttons reflect the current state.
        updatePlayerControls();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
        // The scroll position and current track are written on every pause, so restoreListPosition
        // finds them on the next playlist refresh.
        saveListPosition();
        retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the platform retains state across a configuration change; onPause resets it to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

        // An expandable playlist is written to its file unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio540243_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

		// If the cache-syncing task is running, stop it.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the player service.
		if (serviceBound || bindPending)
		{
			// bindService was called whenever either flag is set, so unbinding is valid even while
			// the connection is still pending.
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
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

		// The cached seekBar and title view are dropped, and updatePlayerControls and
		// setTrackTitle look them up again. progressUpdater stops rescheduling while seekBar is
		// null.
		trackTitleText = null;
		seekBar = null;
		
		// Hide the refresh UI also in case it's progressing.
		hideRefreshAction();
		stopTimeBlink();
	}
	
	@Override
	public void onDestroy()
	{
		// The info task is cancelled before super.onDestroy, so its onPostExecute won't run.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
	        trackInfoTask = null;
		}
        pendingTrackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
        
        // A pending info request is saved so that onCreate knows a fetch was under way.
        if (pendingTrackInfoItem != null)
        {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	// 
	// Activity result notification.
	//

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
    	// Request code 50 comes from requestWriteSettings. When the grant was given and a request
    	// is pending, requestSaveRingtone resumes it, and it may still ask for the storage
    	// permission. A refusal clears the pending request.
    	case 50:
    		if (canWriteSettings())
			{
				if ((pendingRequestType != -1) && (pendingRequestTrack != -1))
				{
					requestSaveRingtone(pendingRequestType, pendingRequestTrack);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
    		break;
    	default:
    		break;
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone types passed by requestSaveRingtone. A grant sets
		// the sound for pendingRequestTrack, and a denial or an empty result does nothing. Every
		// code, including those passed to the superclass, clears the pending request afterwards.
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	// 
	// AudioService integration.
	//

	private ServiceConnection serviceConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder binder)
		{
			// The binder is a ServiceBinder whose serviceRef leads to the service instance; the
			// code below checks audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			// Update the buttons for the current state.
			updatePlayerControls();
			// If the service is paused on this playlist, the time text starts blinking at once.
			if ((audioService != null) && isPlayingThisPlaylist() &&
					(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

            if ((playlist != null) && (audioService != null)) {
                Playlist sp = audioService.getPlaylist();
                if ((sp != null) && (sp.size() != 0)) {
                    // When the service holds the same playlist, its instance replaces the local
                    // one and the adapter switches to it, so both sides share one current index
                    // and state. An empty or missing service playlist gets the local one instead,
                    // and a different non-empty playlist is left alone.
                    if (playlist.isSameAs(sp)) {
                        // Use the service's instance of this playlist.
                        playlist = sp;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                else {
                    // The service has no playlist, set one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // The intent's track is played only when the service is stopped, or paused on
                    // a different playlist, so a track already playing isn't restarted. The
                    // request is cleared either way, so it runs once.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
    };

	private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(
				ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			
			// The cache service is pointed at the shared audio_cache.dat file. Entries in this
			// screen's own Audio540243_cache.dat are requested to be merged into it, and that file
			// deleted.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio540243_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Losing the connection clears cacheLoader; audioCacheService keeps its
			// reference.
			cacheLoader = null;
		}
    };
	
	// Blinks the current time text while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeText != null)
				{
					// Each tick shows or hides the current time text and flips blinkVisible, so
					// the text alternates between visible and hidden.
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	// Updates the seek bar and current time while a track plays.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			// Reschedules itself every 1000 ms through seekBar.postDelayed while the service is
			// playing. It stops once playback stops, the service is gone, or onStop has cleared
			// seekBar.
			if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the text then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
					{
						// Stopped or error.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Check after a second if the seek bar progress has changed.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}
	};

	/**
	 * Puts the current playlist into the list, creating the adapter on first use, restores the
	 * scroll position, then handles any autoplay request. It uses the same rules as
	 * onServiceConnected, so whichever of the two finds both the playlist and the service present
	 * starts the requested track.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio540243);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (plAdapter != null)
			{
				plAdapter.setPlaylist(playlist);
			}
		}		

		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				boolean playbackPending = (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying));
				if (playbackPending)
				{
                    playTrackAt(autoPlayTrack);
				}
                autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// Without a pending autoplay nothing more is done; autoPlayPending is already
					// false.
					return;
				}
                boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
				boolean playbackPending = (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying));
				if (playbackPending)
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private ShuffleMode getEffectiveShuffleMode()
	{
		// getSavedShuffleMode returns null only when there are no preferences. Since its default
		// is SEQUENTIAL, the saved or default value decides, and the playlist and service are
		// consulted only in that null case.
		ShuffleMode shuffleMode = getSavedShuffleMode();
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
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getEffectiveRepeatMode()
	{
		// As for shuffle, the saved value, default OFF, wins whenever preferences exist.
		RepeatMode repeatMode = getSavedRepeatMode();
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
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Hands a newly loaded playlist to the service, keeping the current track position.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				// If the service already holds this instance there is no index to carry over; only
				// the player state is copied.
				if (currentPlaylist != newPlaylist)
				{
					// A playlist with a different identity leaves the service untouched.
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service playlist's index is kept if it still points at the service's
					// current item. Otherwise the new playlist is searched for that item, first as
					// an item and then by uri. Example: a track at index 3 before a reload and at
					// 5 after it gives index 5. An index of -1 leaves the new playlist's index as
					// it was.
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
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
				newPlaylist.playerState = audioService.getState();
			}
			// When the service had no playlist, the new one is set without any index transfer.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
	 * one and is synced to the service, a missing file triggers an expansion, and an expansion
	 * error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; a service with no playlist counts too.
				boolean wasPlaying = ((audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

				RepeatMode repeatMode = getEffectiveRepeatMode(); 
				ShuffleMode shuffleMode = getEffectiveShuffleMode(); 
				Playlist loadedPlaylist = Audio540243_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The effective modes are applied to the loaded playlist, so saved preferences
					// win over whatever the file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// The loaded playlist is written back through the manager; savePlaylistToFile
					// also makes it the manager's loaded playlist.
					savePlaylistToFile();
					if (wasPlaying)
					{
						// If we are playing this playlist.
	                    audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file could be loaded, so the playlist is rebuilt from resources through
				// an expansion.
				expandPlaylist();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = ((audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				RepeatMode repeatMode = getEffectiveRepeatMode(); 
				ShuffleMode shuffleMode = getEffectiveShuffleMode(); 
				Playlist loadedPlaylist = Audio540243_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					if (wasPlaying)
					{
						// If we are playing this playlist.
	                    audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The expansion request already asked the manager to save, so unlike the load
				// branch no save is started here. The refresh progress is hidden whether or not a
				// playlist arrived.
				hideRefreshAction();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusBroadcast = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (statusBroadcast != null)
				{
					// valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus; only ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusBroadcast);
					switch (playlistStatus)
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
	 * Updates the player controls and rows from the service's local broadcasts, acting only while
	 * the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context receiveContext,
				Intent intent) {
    		String action = intent.getAction();

			// If we're not playing this playlist, we don't respond.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

	    	if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		String stateExtra = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; valueOf throws for null or an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
				switch (state)
				{
				// Preparing shows the service's now playing text and the pause button at once,
				// stops the blink, and resets the bar and time to 0.
				case Preparing:
					if (audioService != null)
					{
						String nowPlayingText = audioService.getNowPlayingText();
	                    setTrackTitle(nowPlayingText);
	                }
					updatePlayPauseButtons(true);
					stopTimeBlink();
	                if (seekBar != null)
	                {
		                seekBar.setProgress(0);
	                }
					setCurrentTimeText("0:00");
					break;
				case Stopped:
	                // Stopped clears the title unless it already shows the no_track text, so an
	                // error message or track title is blanked.
	                if (seekBar == null)
	                {
	                    seekBar = (SeekBar)findViewById(R.id.seekbar);
	                }
					if (seekBar != null)
					{
			            seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				case Playing:
					// Make sure seek bar status, max displays properly.
					updatePlayerControls();
					
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				default:
					// Do nothing.
					break;
				}
				
				// Rows are redrawn after every state change so that each shows its current
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
	    	}
	    	else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
	    	{
	    		// Position updates are dropped while seekBar is null, which is the case after
	    		// onStop until updatePlayerControls runs.
	    		if (seekBar != null)
	    		{
					int value = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(value);
					setCurrentTimeText(TimeFormatter.format(value));
				}
	    	}
	    	else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    		String nowPlayingText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
	    		// An empty text shows the no_track string. Otherwise, with the service stopped and
	    		// the title not already no_track, the text is replaced by an empty string, so a
	    		// stopped player shows no title.
	    		if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
	    		{
                	nowPlayingText = getString(R.string.no_track);
	    		}
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
	    	}
	    	else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
	    	{
	    		// Do not update player controls, but reflect the error condition.
	    		String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
	    		if (message != null)
	    		{
					// The error message replaces the title; the controls are not updated.
					setTrackTitle(message);
	    		}
	    	}
		}
	}
	
	/**
	 * Both branches are empty, so ringtone results and errors from the service cause no visible
	 * change here.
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

	// 
	// Player controls.
	//

	private void setAsRingtone(int index, int ringtoneType)
	{
    	// Make sure we have external storage mounted first.
		if (isExternalStorageMounted())
		{
	    	// Past the storage check, the code requires a local playlist, a valid index, an item
	    	// that is not a live stream, and, for TYPE_RINGTONE, a device with telephony. Each
	    	// failure shows a long toast. When all checks pass, SetRingtoneService gets the item,
	    	// the playlist folder and the type.
	    	if (playlist != null)
	    	{
	    		AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
	    		if (item != null)
	    		{
					if (item.type.isLiveStream())
					{
						// Remote stream of some type: can't set.
	                	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
	                			Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
	                {
	                	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
	                			Toast.LENGTH_LONG).show();
	                }
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
	    	else
	    	{
	    		Toast.makeText(this, R.string.error_no_playlist,
	    				Toast.LENGTH_LONG).show();
	    	}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
	    				Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
	{
		String resource;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resource = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resource = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			resource = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return resource;
	}

	/**
	 * visible means the pause button shows and the play button is gone. It is forced to false
	 * unless the service is on this playlist, so playback of another playlist shows play here.
	 */
	private void updatePlayPauseButtons(boolean visible)
	{
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	visible = visible && isPlayingThisPlaylist();
        if (playButton != null)
        {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Compares the service's playlist with the local one through isSameAs; a paused or stopped
		// service on this playlist counts too.
		boolean playingThisPlaylist = ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
		return playingThisPlaylist;
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void stopTimeBlink()
	{
		// Acts only once currentTimeText has been looked up. The text is made visible, so a stop
		// during a hidden tick doesn't leave it blank.
		if ((blinker != null) && (currentTimeText != null))
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the text even when the view is missing; it is saved with the instance
		// state and compared with the no_track string elsewhere.
		statusText = title;
		if (trackTitleText == null)
		{
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(title);
		}
	}

	/**
	 * Used to update player controls: buttons, seek bar, text, etc.
	 * Typically done on playlist update and playback state change.
	 */
	private void updatePlayerControls()
	{
		// seekBar is looked up on every call because onStop clears it. A layout without a seek bar
		// skips every update, including the no-track reset below.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			// There is a track ready to play.
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// If status text is at initial value.
				if ((trackTitleText == null) || (statusText == null)
						|| statusText.equals(getString(R.string.no_track)))
				{
					// playTrackAt clears trackTitleText, which makes this branch run, so a new
					// track's title replaces the old one.
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
			
				// -1 from getPosition or getDuration shows 0:00.
				int position = audioService.getPosition();
				String currentTimeText = "0:00";
				if (position != -1)
				{
					seekBar.setProgress(position);
					currentTimeText = TimeFormatter.format(position);
	            }
				else
				{
					seekBar.setProgress(0);
	            }
				setCurrentTimeText(currentTimeText);
				
				int duration = audioService.getDuration();
				String totalTimeText = "0:00";
				if (duration != -1)
				{
					totalTimeText = TimeFormatter.format(duration);
	            }
				setTotalTimeText(totalTimeText);
	            
	            // A playing service starts the one-second progressUpdater loop.
	            if (audioService.isPlaying())
	            {
	                // Check after a second if the seek bar progress has changed.
	                seekBar.postDelayed(progressUpdater, 1000);
	            }
            }
			else
			{
				seekBar.setProgress(0);
            }
			// A new listener is installed on each call. Only user drags reach the service, and the
			// seek is sent only while the service is on this playlist.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
		                    setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Do nothing.
					}
				});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// With no service, or a service on another playlist, the controls go back to their
			// empty state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int viewId = view.getId();
		// Play hands the local playlist to the service and plays its current index; with no
		// playlist the index is 0.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				String intentPlay = audioService.getPlayAction();
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(intentPlay, null,
						this,
						audioService.getClass());
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				String intentPause = audioService.getPauseAction();
				Intent pauseIntent = new Intent(intentPause, null,
						this,
						audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				String intentStop = audioService.getStopAction();
				Intent stopIntent = new Intent(intentStop, null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// With the service on this playlist, previous and next go to the service. Otherwise
			// only the local selection moves and the rows are redrawn, without starting playback.
			if (isPlayingThisPlaylist())
			{
				String intentPrevious = audioService.getPreviousAction();
				Intent prevIntent = new Intent(intentPrevious, null,
						this,
						audioService.getClass());
				startService(prevIntent);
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
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				String intentNext = audioService.getNextAction();
				Intent nextIntent = new Intent(intentNext, null,
						this,
						audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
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
		else if (viewId == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			RepeatMode repeatMode = getEffectiveRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private void savePlaylistToFile()
	{
		// Use intent service to avoid blocking the UI thread.
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.action.SAVE", null,
				this,
				Audio540243_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540243_playlist.json");
		// The intent carries only the file name; the playlist itself is handed to the manager
		// through setLoadedPlaylist before the service starts.
		Audio540243_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private static String getEventName()
	{
		String activityTitle = "Audio";
		// Returns audio_event.
		return (activityTitle.toLowerCase() + "_event");
	}
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The local index is set even when the service is missing, so the selection still
			// moves.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			String intentPlay = audioService.getPlayAction();
			Intent playIntent = new Intent(intentPlay, null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleText = null;
			// When the service isn't bound, the play intent is reused to bind, and
			// onServiceConnected then refreshes the controls; when it is bound, they are refreshed
			// now.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses the action as its group id and the track index as its item id, which
		// onContextItemSelected reads back. The ringtone entry also needs telephony. An index
		// without an item still gets the sound and share entries, under a generic title.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// "Set as ringtone" menu item. Added if the device has telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Starts a rebuild of the playlist from the resource arrays. An empty playlist with this
	 * screen's id and the effective modes is handed to the manager, which fills it, saves it to
	 * the file and answers with PLAYLIST_EXPANDED. The refresh progress shows in the meantime.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540243.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio540243_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Audio540243/playlist_32";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio540243_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540243_track_files);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540243_track_titles);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540243_track_descriptions);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540243_track_types);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540243_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private SharedPreferences getAudioPrefs()
	{
		// A named preferences file, separate from the per-activity preferences that hold the list
		// position.
		return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored string isn't a mode name; with
			// nothing stored, the default SEQUENTIAL is used.
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return mode;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
	        // Saves the first fully visible row, or 0 when there is none. With a playlist, its
	        // player state and current index are stored too.
	        int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (offset == RecyclerView.NO_POSITION)
			{
				 offset = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", offset);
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

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the saved row, or to 0 when none was saved.
			int offset = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(offset);
			}
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void showRefreshAction()
	{
		// progressPending records a request made before the menu item exists, so
		// onCreateOptionsMenu can show it later.
		progressPending = (refreshMenuItem == null);
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		// Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running info
		// task and clears the pending item, but only when a task exists.
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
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
			
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView for onPrepareDialog and
			// onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the dialog is not
			// shown again after recreation.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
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
				.create()
				;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Managed dialogs come here on every showDialog call, so each show refreshes dialog 2 from
		// the fields and makes dialog 3 start a new fetch.
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case 2:
            if (showingTrackInfo && (trackInfoView != null))
            {
    			TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
	            if (trackInfoTextView != null)
	            {
	            	// A null or empty title shows the track_has_no_title text.
	            	trackInfoTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
	            }
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            // Each section below (artist, album, year, listener statistics and description)
	            // shows its heading, divider and text only when its field is non-empty; otherwise
	            // all three are GONE.
	            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
	            {
	    			if (artistHeading != null)
	    			{
				        artistHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (artistLine != null)
	    			{
				        artistLine.setVisibility(View.VISIBLE);
	    			}
	    			if (artistTextView != null)
	    			{
	    				artistTextView.setText(trackInfoArtist);
				        artistTextView.setVisibility(View.VISIBLE);
	    			}
	            }
	            else
	            {
	    			if (artistHeading != null)
	    			{
				        artistHeading.setVisibility(View.GONE);
	    			}
	    			if (artistLine != null)
	    			{
				        artistLine.setVisibility(View.GONE);
	    			}
	    			if (artistTextView != null)
	    			{
				        artistTextView.setVisibility(View.GONE);
	    			}
	            }
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
	            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
	            {
	    			if (albumHeading != null)
	    			{
				        albumHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (albumLine != null)
	    			{
				        albumLine.setVisibility(View.VISIBLE);
	    			}
	    			if (albumTextView != null)
	    			{
	    				albumTextView.setText(trackInfoAlbum);
				        albumTextView.setVisibility(View.VISIBLE);
	    			}
	            }
	            else
	            {
	    			if (albumHeading != null)
	    			{
				        albumHeading.setVisibility(View.GONE);
	    			}
	    			if (albumLine != null)
	    			{
				        albumLine.setVisibility(View.GONE);
	    			}
	    			if (albumTextView != null)
	    			{
				        albumTextView.setVisibility(View.GONE);
	    			}
	            }
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
	            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
	            {
	    			if (yearHeading != null)
	    			{
				        yearHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (yearLine != null)
	    			{
				        yearLine.setVisibility(View.VISIBLE);
	    			}
	    			if (yearTextView != null)
	    			{
	    				yearTextView.setText(trackInfoYear);
				        yearTextView.setVisibility(View.VISIBLE);
	    			}
	            }
	            else
	            {
	    			if (yearHeading != null)
	    			{
				        yearHeading.setVisibility(View.GONE);
	    			}
	    			if (yearLine != null)
	    			{
				        yearLine.setVisibility(View.GONE);
	    			}
	    			if (yearTextView != null)
	    			{
				        yearTextView.setVisibility(View.GONE);
	    			}
	            }
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
	            {
	    			if (shoutcastHeading != null)
	    			{
				        shoutcastHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastLine != null)
	    			{
				        shoutcastLine.setVisibility(View.VISIBLE);
	    			}
	    			if (shoutcastTextView != null)
	    			{
	    				shoutcastTextView.setText(trackInfoShoutcast);
				        shoutcastTextView.setVisibility(View.VISIBLE);
	    			}
	            }
	            else
	            {
	    			if (shoutcastHeading != null)
	    			{
				        shoutcastHeading.setVisibility(View.GONE);
	    			}
	    			if (shoutcastLine != null)
	    			{
				        shoutcastLine.setVisibility(View.GONE);
	    			}
	    			if (shoutcastTextView != null)
	    			{
				        shoutcastTextView.setVisibility(View.GONE);
	    			}
	            }
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
	            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
	            {
	    			if (descriptionHeading != null)
	    			{
				        descriptionHeading.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionLine != null)
	    			{
				        descriptionLine.setVisibility(View.VISIBLE);
	    			}
	    			if (descriptionTextView != null)
	    			{
	    				descriptionTextView.setText(trackInfoDescription);
				        descriptionTextView.setVisibility(View.VISIBLE);
				        // Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				        if (scrollView != null)
				        {
							// The scroll is posted so that it runs after the newly set text has
							// been laid out.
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
	    			if (descriptionHeading != null)
	    			{
				        descriptionHeading.setVisibility(View.GONE);
	    			}
	    			if (descriptionLine != null)
	    			{
				        descriptionLine.setVisibility(View.GONE);
	    			}
	    			if (descriptionTextView != null)
	    			{
				        descriptionTextView.setVisibility(View.GONE);
	    			}
	            }
            }
			break;

		case 3:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// A live stream is fetched only when its uri isn't lastBadHtml; otherwise the info
				// dialog opens at once with StreamInfo.empty().
				if (item.type.isLiveStream())
				{
					if (isNewStatusHtml(item.uri))
					{
						pendingTrackInfoItem = item;
	                    StreamInfoTask task = new StreamInfoTask(new Audio540243_StreamInfoListener(this, item));
						trackInfoTask = task;
	                    task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoListener callback = new Audio540243_TrackInfoListener(this, item);
					// A bundled asset is opened from the app's assets, inside the playlist folder
					// when one is set; for example, folder music and uri a.mp3 open music/a.mp3.
					// Other items are read remotely from their uri.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String filePath = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								filePath = playlist.folder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(afd);
						}
						catch (IOException ioe)
						{
							// If the asset can't be opened, the task is dropped and a fallback
							// runnable is posted to the main thread.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Audio540243_TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}			            
			}
			else if (mainHandler != null)
			{
				// Without a pending item, an error runnable is posted instead of starting a fetch.
				mainHandler.post(new Audio540243_TrackInfoErrorRunnable(this));
			}
			break;
		}
	}
}
