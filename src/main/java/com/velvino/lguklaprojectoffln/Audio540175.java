/*
 * Shows a playlist of audio tracks with play, pause, next, previous, seek, shuffle and repeat
 * controls, driving a bound AudioService and a bound AudioCacheService that keeps download state.
 * The playlist is either built directly from resource arrays or, when expandable, loaded or
 * expanded by Audio540175_PlaylistManager, whose local broadcasts hand it back through
 * PlaylistManagerReceiver. Playback state comes back the same way: AudioServiceReceiver updates
 * the title, seek bar, time labels and buttons, but only while the service plays this screen's
 * playlist, as checked by isPlayingCurrent. onStart binds both services and registers the
 * receivers, and onStop releases them, so every service call here has to allow a null audioService
 * or cacheService. Shuffle and repeat modes are stored in private preferences and take priority
 * over the modes held by any playlist.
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
 * Acts as the click listener for the control bar buttons and as the item and context-menu listener
 * for the PlaylistAdapter rows, so every control and row routes back into this one instance and
 * its shared fields.
 */
public class Audio540175 extends AndromoActivity implements 
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Handles the audio service's local broadcasts while registered between onStart and onStop.
	 * Every action is dropped unless a service is bound and is playing this screen's playlist, so
	 * playback started from another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		
		public AudioServiceReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (!isPlayingCurrent())
			{
				return;
			}
			
			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState, so the
				// service must always send a valid state name with this action.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// While a track prepares, the pause button is shown and progress is reset to
					// 0:00, because no position is known yet.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// The seek bar is looked up again here because onStop sets the field to
						// null.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped title is blanked unless it is already the no-track text, which
						// is kept as it is.
						if ((statusText != null) && !statusText.equals(Audio540175.this.getString(R.string.no_track)))
							setTrackTitle("");
						break;
						
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// A paused track makes the elapsed time blink; the next Preparing, Stopped
						// or Playing state stops the blink through stopBlink.
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so that per-row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}					
				return;
			}

			else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts are ignored until a seek bar has been found by
				// updateControls or by the Stopped case.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			
			else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no-track string. A real text is replaced
				// by a blank instead when the service is stopped and the shown title is not
				// already the no-track text.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(Audio540175.this.getString(R.string.no_track)))
				{
					text = "";
				}
			
				setTrackTitle(text);
				return;
			}
			
			else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			
			else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
			{
				// Only a present error message replaces the title; a missing one leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
				return;
			}
		}
	}
	/**
	 * Non-null exactly while registered: onStart creates and registers it only when it is null,
	 * and onStop unregisters it and sets it back to null, so repeated onStart calls never register
	 * twice.
	 */
	private AudioServiceReceiver audioReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		public SetRingtoneReceiver() {}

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
	 * Takes playlists back from the playlist manager. A loaded or expanded playlist replaces the
	 * current one while keeping the current shuffle and repeat modes, a failed load falls back to
	 * expanding, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		public PlaylistManagerReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) 
		{

			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlayingThis = true;
				// Decided before the playlist is replaced, because the check has to compare
				// against the old playlist. It is also true when a bound service holds no playlist
				// at all, so that service then gets the new one.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
					isPlayingThis = false;

				// Carry the current modes over to the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				 
				// The manager hands the result over through its static current playlist rather
				// than through the intent; a null result leaves the screen unchanged.
				Playlist newPlaylist = Audio540175_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist keeps the service's current track selected in the new
					// list before the adapter is given it.
					syncServicePlaylist(playlist);
					
					refreshList();
		        	updateShuffleButton(getShuffleMode());
		        	updateRepeatButton(getRepeatMode());
	    			// Writes the loaded playlist back through the manager, now carrying the modes
	    			// copied over above.
	    			savePlaylist();
					
					// If this playlist is the same as the current
					// audio service playlist, hand the new playlist
					// to the service.
					if (isPlayingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
	    			updateControls();
	    			
					// Restores the blinking elapsed time when the screen reattaches to a track
					// that is paused.
					if ((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			
			else if ("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist came back, so the tracks are expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			
			else if ("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingThis = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
					isPlayingThis = false;

				// Carry the current modes over to the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				 
				Playlist newPlaylist = Audio540175_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// There is no savePlaylist call on this path because expandPlaylist already
					// sends SAVE_AFTER_EXPANDING with its request.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
		        	updateShuffleButton(getShuffleMode());
		        	updateRepeatButton(getRepeatMode());
					
					// If this playlist is the same as the current
					// audio service playlist, hand the new playlist
					// to the service.
					if (isPlayingThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// update UI to indicate Playlist Manager is finished
				stopRefreshAnimation();
			}
			
			else if ("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws for a status name that is not a PlaylistStatus. Only
				// ERROR_EXPANDING stops the refresh animation; any other status leaves it running.
				String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private static boolean enabled = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
		
	/**
	 * Last text passed to setTrackTitle. It is saved as StatusText and compared against the
	 * no-track string to decide whether a stopped title should be blanked.
	 */
	private String statusText;
	/**
	 * Playlist shown in the list. After onServiceConnected adopts the service's list it is the
	 * very same object, so index and mode changes made here then reach the service directly.
	 */
	private Playlist playlist;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	/**
	 * Created with the activity on the main thread, so the track-info runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * One toast reused by showToast so a new message replaces the previous one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Content of the track info dialog, inflated in onCreateDialog(2) and filled each time in
	 * onPrepareDialog(2).
	 */
	private View infoView;
	/**
	 * Vertical scroll of the info dialog, saved across recreation and applied again after layout
	 * by a posted runnable.
	 */
	int infoScrollY;
    /**
     * Text fields shown in the track info dialog; a null or empty field hides its heading, divider
     * and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 is shown, cleared when the
     * lookup ends or is cancelled, and saved as GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * True while dialog 2 is meant to be visible; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Running info lookup, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewUrl: a live stream whose URI equals it skips the stream lookup and opens
     * with empty stream info. Saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set while the non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retained;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Sound request that waits for a permission: type 1 is ringtone, 2 notification and 3 alarm,
     * with the playlist index beside it. -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
	
	/**
	 * True when the track resources have to be expanded by the playlist manager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both the list and the service are ready; it is reset
	 * after a single use.
	 */
	private boolean autoPlayFirst;

	/**
	 * Refresh menu item whose action view shows progress; null whenever the menu leaves it out.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation was requested before the menu existed, so onCreateOptionsMenu
	 * can start it later; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * Display rotation captured in onCreate, -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Bound cache service or null; cacheBound keeps the result of bindService so onStart binds
	 * only once and onStop unbinds only when bound.
	 */
	private
	AudioCacheService cacheService;
	private
	boolean cacheBound;
	
	/**
	 * Bound player service, null before onServiceConnected and after onDestroy, which is why every
	 * use checks it first.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean playerBound = false;
	
	/**
	 * Marks a bind in flight, so onStart does not bind a second time and onStop still unbinds
	 * before the connection has arrived.
	 */
	private boolean binding = false;
	
	/**
	 * Toolbar swatch color, applied as the background of the music controls bar.
	 */
	private int barColor;
	
	/**
	 * Tints for the controls: activeColor for play, pause, skip buttons, title and times, dimColor
	 * for the shuffle and repeat indicators when they are off. Both are recomputed by
	 * applyThemeColor.
	 */
	private int activeColor = -536870913;
	private int dimColor = -536870913;

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback, off the main thread. The activity field must be assigned before execute, because
	 * doInBackground reads its fields directly; the list is redrawn afterwards only when some
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio540175 activity;
		
		@Override
		protected Boolean doInBackground(Object... params) 
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if ((playlist != null) && (activity.cacheService != null))
			{
				// Network policy is read once per run: whether cached files may be kept, and
				// whether queued items may be downloaded now.
				boolean keepCachedFiles = NetworkState.canUseCache();
				boolean autoWiFiDownload = NetworkState.canDownload();
				
				if (activity.audioService != null)
				{
					// current stays the empty item unless the service plays this same playlist, so
					// no row is matched as the current track.
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int max = activity.playlist.size();
					
					for (int i = 0; i < max && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						boolean isCurrent = item.matches(current);
						
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
	
							if (cacheItem.complete)
							{
								// A completed record stays complete only when caching is allowed,
								// the record names a file and that file still exists; otherwise it
								// is marked incomplete so the track can be fetched again.
								boolean hasCachedFile = keepCachedFiles && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(uri))).exists();
								if (!hasCachedFile)
								{
									activity.cacheService.setItemComplete(uri, false);
									changed = true;
								}
							}
							else
							{
								// Track is not complete.
								// See if it was finished downloading.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download becomes complete when its file is
									// present and is reset to NONE when it is not.
									boolean hasCachedFile = keepCachedFiles && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(uri))).exists();
									if (hasCachedFile)
										activity.cacheService.setItemComplete(uri, true);
									else
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
	
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when downloads are allowed, but only
							// remote tracks that are not live streams.
							if (autoWiFiDownload && (state == CacheItem.CacheState.QUEUED))
							{
				            	if (item.isRemote() && !item.type.isLiveStream())
			            		{
			            			activity.cacheService.downloadFile(item.uri);
			            		}
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								// A record left in PLAYING or STREAMING is set to STOPPED unless
								// it belongs to the service's current track of this playlist.
								if (!sameList || !isCurrent)
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
	
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other service state the
						// record and the changed flag are left alone.
						if (sameList && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
							}
							else
							{
								continue;
							}
							changed = true;
						}
					}
				}
		    	
		    	else
		    	{
					// Without a bound audio service only the file checks run; playing states in
					// the records are left as they are.
					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						
						String uri = item.uri;
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
	
							if (cacheItem.complete)
							{
								boolean hasCachedFile = keepCachedFiles && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(uri))).exists();
								if (hasCachedFile)
									continue;
								// Track is complete but its cache file
								// no longer exists, so it can be re-downloaded.
								activity.cacheService.setItemComplete(uri, false);
							}
							else
							{
								// Track is not complete.
								// See if it was finished downloading.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								
								boolean hasCachedFile = keepCachedFiles && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(uri))).exists();
								if (hasCachedFile)
									activity.cacheService.setItemComplete(uri, true);
								else
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
		    	}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() 
		{
			
		}

		@Override
		protected void onPostExecute(Boolean changed) 
		{
			// A task cancelled by onStop skips the redraw even when records changed.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				// Update list items
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private CacheSyncTask syncTask;
	
	private boolean blinkOn = false;
	/**
	 * Each tick toggles the elapsed-time label between visible and invisible. It is started while
	 * a track is paused, and stopBlink stops it and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
        @Override 
        public void run() 
        {
        	if (currentTimeView != null)
        	{
	        	if (blinkOn)
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	else
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	blinkOn = !blinkOn;
        	}
        }
    });
	/**
	 * Looked up again by updateControls and set to null in onStop.
	 */
	private SeekBar seekBar;
	/**
	 * Copies the service position to the seek bar and elapsed time, then reposts itself after 1000
	 * ms while the service is playing, so it ends by itself once playback stops. A position of -1
	 * is shown as 0:00.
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
	        		
	        		if (position != -1)
	        		{
		        		seekBar.setProgress(position);
		        		setCurrentTime(TimeFormatter.format(position));
	        		}
	        		else
	        		{
	        			seekBar.setProgress(position);
	        			setCurrentTime("0:00");
	        		}
	        		
	        		if (audioService.isPlaying())
	        			seekBar.postDelayed(progressRunnable, 1000);
	        	}
        	}
        }
    };

	/**
	 * Resource id of the app name, looked up once in onCreate and used in the fallback share text.
	 */
	int defaultId = -1;
	
	/**
	 * These flags gate both the context menu entries and the actions those entries trigger.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Track to play from the AutoPlayTrack extra on a fresh start; -1 when none, and reset after
	 * use.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) 
	    {
	    	// The binder holds a reference to the service; get() yields the instance that is
	    	// called directly for as long as the binding lasts.
	    	audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
	        playerBound = true;
	        
	        updateControls();
				        
    		if ((audioService != null) && isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
    		
    		// A service with no playlist, or an empty one, is given this playlist. If the service
    		// already plays the same playlist, its instance replaces the local one, so the current
    		// index and state are shared by the service, this screen and the adapter.
    		if ((playlist != null) && (audioService != null))
    		{
    			Playlist serviceList = audioService.getPlaylist();
    			if ((serviceList == null) || (serviceList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
    			else
    			{
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
    			}

    			// A requested track plays only when the service is stopped, or paused on another
    			// playlist, so a track already playing from here is not restarted. autoPlayIndex
    			// takes precedence over autoPlayFirst, and both are consumed here.
    			if (autoPlayIndex >= 0)
    			{
    				if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
    				{
    					playTrack(autoPlayIndex);
    				}
    				autoPlayIndex = -1;
        	    	autoPlayFirst = false;
    			}
    			else if (autoPlayFirst)
    			{
    				playTrack(0);
    	        	autoPlayFirst = false;
    			}
    		}
    		
        	updateShuffleButton(getShuffleMode());
        	updateRepeatButton(getRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	playerBound = false;
	    }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) 
	    {
        	// Points the cache service at the shared cache file and passes this screen's own cache
        	// file name to requestMergeAndDelete.
        	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
	    	cacheBound = true;
	        
    		cacheService.switchToFile("audio_cache.dat");
    		cacheService.requestMergeAndDelete("Audio540175_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	cacheRequest = null;
	    }
	};

	private CacheRequest cacheRequest;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio540175_activity_title);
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
		// The parent screens are read from a string array resource of class names.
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
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the pending sound request goes
	 * on; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if ((pendingType != -1) && (pendingIndex != -1))
						setSoundWithPermission(pendingType, pendingIndex);
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
		return;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		return;
	}

	/**
	 * Dispatches the control bar buttons by view id. Play, pause and stop need a bound service;
	 * next and previous fall back to moving this list's cursor when the service plays something
	 * else.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view == null) return;
		
		int id = view.getId();
		
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is handed this playlist first, so play always targets this screen's
				// list, at its current index or at 0 with no playlist.
				audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            	playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            	startService(playIntent);

            	getEventName();
            	getActivityTitleForAnalytics();
            	return;
			}
		}
		
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
            	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            	startService(pauseIntent);
            	return;
			}
		}
		
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(stopIntent);
            	return;
			}
		}
		
		else if (id == R.id.next)
		{
			// While another playlist is playing, next only moves this list's current index and
			// redraws the rows; nothing starts playing.
			if (isPlayingCurrent())
			{
            	Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            	startService(nextIntent);
            	return;
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		else if (id == R.id.prev)
		{
			if (isPlayingCurrent())
			{
            	Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            	startService(prevIntent);
            	return;
			}
			
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles the shuffle mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
			// SEQUENTIAL, each with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}

		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
			    	break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
			    	break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
			    	break;
				default:
					break;
			}
			return;
		}
	}
	
	/**
	 * The item id carries the playlist position and the group id picks the action. Group 6 opens
	 * track info, the other known groups run their action, and unknown groups or an id of -1 go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    int id = item.getItemId();
	    if (id != -1)
	    {
			int group = item.getGroupId();
			if (group != 6)
			{
				Intent intent = null;
				boolean dataChanged = false;
				boolean sendEvent = false;
				
				switch (group)
				{
		    		// Groups 1 to 3 set a ringtone, notification or alarm sound. Without the
		    		// system write-settings permission the user is first sent to grant it, while
		    		// the type and index stay pending.
		    		case 1:
		    			if (ringtoneAllowed)
		    			{
		    				if (canWriteSettings())
		    				{
		    					setSoundWithPermission(1, id);
					    	}
				    		else
				    		{
				    			requestWriteSettingsPermission(1, id);
				    		}
		    			}
		    			break;
		    			
		    		case 2:
		    			if (notificationAllowed)
		    			{
		    				if (canWriteSettings())
		    				{
		    					setSoundWithPermission(2, id);
					    	}
				    		else
				    		{
				    			requestWriteSettingsPermission(2, id);
				    		}
		    			}
		    			break;
		    			
		    		case 3:
					if (alarmAllowed)
		    			{
		    				if (canWriteSettings())
		    				{
		    					setSoundWithPermission(3, id);
					    	}
				    		else
				    		{
				    			requestWriteSettingsPermission(3, id);
				    		}
		    			}
		    			break;
		    			
		    		case 4:
		    			if (shareAllowed)
		    			{
		    				Intent sharingIntent = null;
		    				
		    				Playlist playlist = this.playlist;
							if (playlist != null)
							{
								AudioItem selected = playlist.getItem(id);
								if (selected != null)
								{
									String shareText = getListeningText(selected);
									// Falls back to the app-name share text when the item has
									// neither a title nor a URI.
									if (shareText.length() == 0)
										shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultId));
					    	        
									sharingIntent = new Intent(Intent.ACTION_SEND);
									sharingIntent.setType("text/plain");
				    	        	sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
		
							if (sharingIntent != null)
								startActivity(sharingIntent);
		    			}
		    			break;

		    		case 14:
		    		case 15:
		    			playTrack(id);
		    			sendEvent = true;
		    			break;
		    			
		    		case 16:
				    	// Pause and stop act only on this playlist's current track while the
				    	// service plays this playlist; other rows do nothing.
				    	if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				    	{
		            		audioService.startIndex = 0;
		            		audioService.setAutoResume(false);
		    				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    	}
		    			break;
		    			
		    		case 17:
				    	if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				    	{
		    				audioService.startIndex = 0;
		    				audioService.setAutoResume(false);
		    				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    	}
		    			break;
		    			
		    		// Rewind: the current track seeks to 0 and its cached progress is reset.
		    		// Another row only has its cached progress reset, which needs a bound cache
		    		// service.
		    		case 18:
		    			if ((audioService != null) && (playlist != null))
				    	{
			    			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
			    			{
			    				audioService.startIndex = 0;
			    				audioService.setAutoResume(false);
			    				audioService.seekTo(0);
			    				if (cacheService != null)
			    					cacheService.setItemProgress(playlist.getUri(id), 0);
			    				dataChanged = true;
			    			}
			    			else if (cacheService != null)
			    			{
			    				cacheService.setItemProgress(playlist.getUri(id), 0);
			    				dataChanged = true;
			    			}
							
			    			if (dataChanged)
			    			{
	        					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        					if (adapter != null)
	        					{
	        						adapter.notifyDataSetChanged();
	        					}
			    			}
		    			}
		    			break;
		    			
		    		// Offline play is offered only for remote tracks that are not live streams. A
		    		// PLAY intent for this track is wrapped in a PendingIntent and handed to the
		    		// download as its autoplay intent. Each PendingIntent gets a fresh request
		    		// code from RequestCodes.next(), so the intents do not replace one another.
		    		case 11:
		    	    	if (playlist != null)
				    	{
				    		AudioItem selected = playlist.getItem(id);
				    		if ((selected == null) || !selected.isRemote() || selected.type.isLiveStream())
				    			break;
				    		
				    		int offlinePlayID = RequestCodes.next();
				    		Playlist pl = playlist;
				    		String title = selected.title;
				    		
				    		Intent offlinePlay = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
				    		offlinePlay.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", id);
				    		offlinePlay.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

				    		if (pl != null)
				    			offlinePlay.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", pl.id);
				    			
				    		offlinePlay.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540175_PlaylistManager.getPrefix());
				    		if ((title != null) && !title.isEmpty())
				    			offlinePlay.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
				    		
							// The play intent also carries a PendingIntent for a LOAD of the saved
							// playlist file, created by the playlist manager.
							Intent loadIntent = Audio540175_PlaylistManager.createLoadIntent(this, "Audio540175_playlist.json");
				    		offlinePlay.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				    		
				    		PendingIntent offlinePlayPendingIntent = PendingIntent.getService(this, offlinePlayID, offlinePlay, 0);
				    		
				    		if (offlinePlayPendingIntent != null)
				    		{
				    			// A bound cache service takes the request directly; otherwise the
				    			// download is started through an intent carrying the same URI and
				    			// autoplay intent.
				    			if (cacheService != null)
				    				cacheService.requestDownload(selected.uri, false, true, offlinePlayPendingIntent);
				    			else
				    			{
				    	        	Intent cacheIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    	        	cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selected.uri);
				    	        	cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
				    	        	cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", offlinePlayPendingIntent);
				    	        	startService(cacheIntent);
				    			}
				    			sendEvent = true;
				    		}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
				    	}
		    			break;
		    	
		    		case 19:
		    	    	if (playlist != null)
				    	{
				    		AudioItem selected = playlist.getItem(id);
				    		if (selected == null)
				    			break;
				    		
						   	// Without a bound cache service the delete is sent as an intent, which
						   	// is started after the switch.
						   	if (cacheService != null)
							{
								cacheService.deleteCached(selected.uri);
							}
							else
							{
					        	intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					        	intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selected.uri);
							}
				    	}
		    			break;
		    	
		    		case 12:
		    	    	if (playlist != null)
				    	{
				    		AudioItem selected = playlist.getItem(id);
				    		if ((selected == null) || !selected.isRemote() || selected.type.isLiveStream())
				    			break;
				    		
						   	if (cacheService != null)
							{
								cacheService.downloadFile(selected.uri);
							}
							else
							{
					        	intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					        	intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", selected.uri);
					        	intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
				        	}
				    	}
		    			break;
		    	
		    		// Cancelling a download needs a bound cache service; without one nothing
		    		// happens.
		    		case 13:
		    	    	if ((playlist != null) && (cacheService != null))
				    	{
				    		AudioItem selected = playlist.getItem(id);
				    		if (selected != null)
								cacheService.cancelDownload(selected.uri);
				    	}
		    			break;
		    	
					default:
		    			return super.onContextItemSelected(item);
						
				}

				// Intents built by the pause, stop, delete and download cases are started here,
				// after the switch.
				if (intent != null)
					startService(intent);
				
				if (sendEvent)
				{
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (playlist != null)
			{
				// Track info: the item is stored and the progress dialog shown, and
				// onPrepareDialog(3) then starts the lookup.
				AudioItem selected = playlist.getItem(id);
				if (selected != null)
				{
					trackInfoItem = selected;
					showDialog(3);
				}
			}
	    }
	    else
	    {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Wires up the controls, restores the saved UI state and then obtains the playlist: from the
	 * manager when expandable, or built directly from the resource arrays otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// This starts activity and sets content view
		super.onCreate(savedInstanceState);
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audio540175_activity_title);

    	ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    	if (musicControlsStub != null)
    	{
    		// Inflates the control bar into the stub; NO_ID keeps the id from the inflated layout,
    		// which onToolbarSwatchReady looks up later.
    		musicControlsStub.setLayoutResource(R.layout.music_controls);
        	musicControlsStub.setInflatedId(View.NO_ID);
        	View musicControlsView = musicControlsStub.inflate();
        	if (musicControlsView == null)
        		musicControlsStub.setVisibility(View.GONE);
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
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        	shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        	repeat.setOnClickListener(this);

    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	if (defaultId == -1)
            defaultId = AppDefaults.getAppNameId(this);
	    
		boolean trackInfoWasVisible;
    	if (savedInstanceState != null)
    	{
    		trackInfoWasVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = trackInfoWasVisible;
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		
    		// A saved pending lookup also counts as track info being shown, which changes the age
    		// limit passed to loadPlaylist below.
    		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		if (trackInfoItem != null)
    			trackInfoWasVisible = true;
    		infoTitle = savedInstanceState.getString("TrackInfoTitle");
    		infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		infoArtist = savedInstanceState.getString("TrackInfoArtist");
    		infoYear = savedInstanceState.getString("TrackInfoYear");
    		infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		infoDescription = savedInstanceState.getString("TrackInfoDescription");
            
    		infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null)
    			setTrackTitle(statusText);
            
    		refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	else
    	{
    		trackInfoWasVisible = false;
    	}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so recreation after a rotation does not play
		// the track again.
		if (intent != null && savedInstanceState == null)
		{
	    	autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
		}
	    autoPlayFirst = false;
		
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist, and only the refresh state is set up here.
		if (!Audio540175_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540175_track_types, R.array.Audio540175_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Reuse a saved playlist up to one day old unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoWasVisible ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio540175/playlist_10";
				builder = builder.fromResources(this,
						R.array.Audio540175_track_files,
						R.array.Audio540175_track_titles,
						R.array.Audio540175_track_descriptions,
						R.array.Audio540175_track_types);
				
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The owner is this screen's class; offline play sends the playlist id as PLAYLIST_ID.
				builder.ownerClassName = this.getClass().getName();
				
				playlist = builder.build();
		    	refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
				playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio540175_track_types, R.array.Audio540175_track_files);
	        if (Audio540175_PlaylistManager.isExpanding(this))
	        	startRefreshAnimation();
		}
	        
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        	rotation = display.getRotation();
        
        // -1 makes applyThemeColor resolve the text color from the toolbar theme.
        applyThemeColor(-1);
		return;
	}

	/**
	 * Dialog 2 shows the fetched track info; dialog 3 is an indeterminate progress dialog shown
	 * during the lookup. Cancelling dialog 3 cancels the task and removes the dialog, so the next
	 * showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id)
		{
			case 2: // Track Info dialog
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
							.setCancelable(true)
							.setView(infoView)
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
				
			case 3: // Getting Track Info dialog
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
				    @Override
				    public void onCancel(DialogInterface dialog) 
				    {
				    	if (infoTask != null)
				    	{
				    		infoTask.cancel(true);
				    		infoTask = null;
				    		trackInfoItem = null;
				    		removeDialog(3);
				    	}
				    }
				});

		        return progressDialog;
		    }
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
		// The share item is pinned to the toolbar when visible and removed from the menu
		// otherwise.
		if (shareVisible)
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
			
		// The refresh item is kept only when a refresh is needed; an animation requested before
		// the menu existed is started now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
	    boolean ret = super.onCreateOptionsMenu(inflater, menu, false);
	    return ret;	    
	}

	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		return;
	}

	@Override
	public void onDestroy() 
	{
		// Cancels any running info lookup and drops the service reference; unbinding is done in
		// onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only when a playlist exists. Shuffle items change the mode and
	 * are then still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.stop:
				if (audioService != null)
				{
	            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            	startService(stopIntent);
				}
				handled = true;
				break;
			
		    case R.id.goto_current_track:
		    	// This item always answers with the no-current-track toast.
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	handled = true;
		    	break;
			    	
		    // Share text prefers the service's now-playing title plus the URI of a remote current
		    // item, then this playlist's current item, then the app-name text. For a title T and
		    // remote URI u it is the listening-to text for T, followed by a space and u.
		    case R.id.share:
		        	String shareText = "";
		        	
		        	if ((audioService != null) && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, title);
						}
						
						AudioItem current = audioService.getCurrentItem();
						if ((current != null) && current.isRemote())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += current.uri;
						}
					}
		        	else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
		        		shareText = getListeningText(playlist.getCurrentItem());
					}
		        	if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultId));
	    	        
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
	        	    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    	            startActivity(sharingIntent);

	    	        handled = true;
	                break;
	            
		    case R.id.refresh:
		    	{
		    		// The list position is saved first, then the playlist is expanded again from
		    		// the resources.
		    		saveScroll();
		    		expandPlaylist();
		    		getEventName();
		    		getActivityTitleForAnalytics();
		    	}
		    	handled = true;
		    	break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
    	// Saves the list position and the current track each time the screen leaves the
    	// foreground.
    	saveScroll();
    	retained = false;
	}

	/**
	 * Runs on every showDialog call. Dialog 2 is filled from the info fields; dialog 3 starts the
	 * lookup that fits the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2: // Track Info dialog
				// Dialog 2 is left as it is unless showTrackInfo marked it as showing and its view
				// exists.
				if (!showingTrackInfo || (infoView == null))
					return;
				
				TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
				}
				 
				View artistHeadingView = infoView.findViewById(R.id.artist_heading);
				View artistLineView = infoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)infoView.findViewById(R.id.artist_text);
				// Each field shows its heading, divider and text only when non-empty; otherwise
				// all three are set to GONE so no empty section remains.
				if (((infoArtist != null) && (infoArtist.length() > 0)))
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(infoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeadingView = infoView.findViewById(R.id.album_heading);
				View albumLineView = infoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)infoView.findViewById(R.id.album_text);
				if (((infoAlbum != null) && (infoAlbum.length() > 0)))
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(infoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeadingView = infoView.findViewById(R.id.year_heading);
				View yearLineView = infoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)infoView.findViewById(R.id.year_text);
				if (((infoYear != null) && (infoYear.length() > 0)))
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(infoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (((infoShoutcast != null) && (infoShoutcast.length() > 0)))
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(infoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
				View descriptionLineView = infoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)infoView.findViewById(R.id.description_text);
				if (((infoDescription != null) && (infoDescription.length() > 0)))
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(infoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
				            // Posted so the saved scroll is applied only after the description has
				            // been laid out.
				            scrollView.post(new Runnable() {
				                @Override
				                public void run() {
				                	scrollView.scrollTo(0, infoScrollY);
				                }
				            });
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
				
				break;

			case 3: // Getting Track Info dialog
			{
				AudioItem item = trackInfoItem;
				if (item != null)
				{
					// Live streams run a stream info lookup unless their URI equals lastBadHtml,
					// in which case the dialog opens with empty stream info.
					if (item.type.isLiveStream())
					{
						if (isNewUrl(item.uri))
						{
							trackInfoItem = item;
							TrackLoadListener listener = new TrackLoadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
				            task.execute(item.uri);
				            break;
						}
						
						showTrackInfo(item, StreamInfo.empty());
						break;
					}

					trackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback(this, item);
					
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try 
						{
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Assets inside a playlist folder are opened as folder/uri: folder
							// music and uri a.mp3 give music/a.mp3. Without a folder the URI
							// itself is the asset path.
							String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
							
				            task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// An asset that cannot be opened clears the pending lookup and posts
							// TrackInfoRunnable for the item instead.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
					            handler.post(new TrackInfoRunnable(this, item));
						}
						break;
					}
					
					RemoteInfoTask task = new RemoteInfoTask(listener);
					infoTask = task;
		            task.execute(item.uri);
					break;
				}
				
				// With no pending item the error runnable is posted instead of a lookup.
				if (handler != null)
		            handler.post(new TrackInfoErrorRunnable(this));
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Checks the submenu entries that match the current shuffle and repeat modes before the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem currentPlaylistModeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (currentPlaylistModeItem != null)
					currentPlaylistModeItem.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem currentRepeat = submenu.findItem(id);
				if (currentRepeat != null)
					currentRepeat.setChecked(true);
			}
		}
		
	    boolean ret = super.onPrepareOptionsMenu(menu);
	    return ret;	    
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed by setSoundWithPermission and map to the
	 * matching RingtoneManager type here. A denied or empty result sets nothing, and the pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode) 
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
		    	} 
	    		break;
			}
	
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
		    	} 
	    		break;
			}
	
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
		    	} 
	    		break;
			}
	        
	        default:
	        {
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
	        }
		}
		
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * When coming back to an expandable playlist, an EXPANDED status expands it again and a SAVED
	 * status loads the saved copy, at most one day (86400000 ms) old.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();
        if (playlistExpandable)
        {
	        AdManager.refresh();
	        PlaylistStatus status = Audio540175_PlaylistManager.readStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);

		return;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		return;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark again.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields and the refresh flags under the keys that onCreate reads back.
	 * The info dialog's scroll is captured only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoView != null))
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		
		return;
	}

	/**
	 * Binds the cache and player services and registers the three local receivers. Each step is
	 * guarded by its flag or null check, so repeated onStart calls neither bind nor register
	 * twice.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		// The cache service keeps the download state of the tracks; it gets this screen's cache files.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!playerBound && !binding)
		{
			binding = true;
	    	Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
	    	playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			// binding stays true from here until onStop, so later onStart calls do not bind again
			// while the connection is pending.
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
	        filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
	        filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
	        filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
		    audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(
					audioReceiver, 
					filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
		    ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(
					ringtoneReceiver, 
					filter);
			}
		}

		if (playlistReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
		    playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(
					playlistReceiver, 
					filter);
			}
		}
		
		// Brings the controls in line with the service right away, even before the connection
		// arrives.
		updateControls();
	}

	/**
	 * Releases everything onStart acquired: both bindings, the sync task and the three receivers.
	 * View references are set to null so the next lookups find the current views.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		
		// An expandable playlist is saved here unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio540175_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (playerBound || binding)
		{
			unbindService(playerConnection);
			playerBound = false;
			binding = false;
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
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
		stopBlink();
		return;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) 
	{
		// A swatch of -1 means none is available, so the bar keeps its color and only the text
		// tint is applied.
		if (swatchColor != -1)
		{
			barColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(barColor);
		}
		
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() 
	{
		return;
	}
	
	@Override
	public final void onItemClick(int position) 
	{
		// A negative position means no row, so nothing plays.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds one entry per allowed action, each with the row position as item id and the group id
	 * that onContextItemSelected dispatches on. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) 
	{
		Playlist playlist = this.playlist;
		if ((playlist == null) || !playlist.isValidIndex(position))
			return; 
		
		AudioItem item = playlist.getItem(position);
		
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
    		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasCellular())
	    	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationAllowed)
	    	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		
		if (alarmAllowed)
	    	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareAllowed)
	    	menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Builds the listening-to share text for an item. Title T with album B and no artist or year
	 * gives T (B); artist, album and year are joined with commas. A remote item adds a space and
	 * its URI, an untitled item uses its URI alone, and an empty result stays empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
		    	String artist = item.artist;
		    	String album = item.album;
		    	String year = item.year;
		    	
		    	boolean hasArtist = (artist != null) && (artist.length() > 0);
		    	boolean hasAlbum = (album != null) && (album.length() > 0);
		    	boolean hasYear = (year != null) && (year.length() > 0);
		    	
		    	if (hasArtist || hasAlbum || hasYear)
		    	{
		    		String details = title + " (";

			    	if (hasArtist)
			    	{
		        		details += artist;
			        	if (hasAlbum)
			        		details += ", " + album;
			        	if (hasYear)
			        		details += ", " + year;
			    	}
			    	else if (hasAlbum)
			    	{
		            	details += album;
			        	if (hasYear)
			        		details += ", " + year;
			    	}
			    	else if (hasYear)
			    	{
			    		details += year;
			    	}
		        	
			    	title = details + ")";
		    	}
		    	
	        	if (item.isRemote())
	        		text = (title.length() > 0 ? title + " " : title) + item.uri;
	        	else
	        		text = title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}
		
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	private SharedPreferences getPrefs() 
	{
		// Private preferences holding the saved shuffle and repeat modes.
		return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The saved preference, which defaults to OFF, is used whenever preferences exist; the
	 * playlist, service and OFF fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		
		if (repeatMode == null)
		{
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
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		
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
	 * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		
		if (settings != null)
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return repeatMode;
	}
	
	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		
		if (settings != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return shuffleMode;
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying this screen's id, modes and owner class,
	 * then sends the resource array ids to expand. The result comes back to
	 * PlaylistManagerReceiver, and the refresh animation runs until then.
	 */
	private void expandPlaylist()
	{
    	Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540175_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.id = "Audio540175/playlist_10";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerClassName = this.getClass().getName();

    	Audio540175_PlaylistManager.setCurrentPlaylist(builder.build());

    	intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540175_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540175_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540175_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540175_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540175_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

    	startRefreshAnimation();
	}
	
	/**
	 * Asks the manager to load the saved playlist file with the given age limit in milliseconds;
	 * callers pass one day or 0, and the answer comes back to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long millisecs)
	{
    	Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.action.LOAD", null, this, Audio540175_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540175_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll. With a bound service it also performs a pending auto-play under the same rule as
	 * onServiceConnected.
	 */
	private void refreshList()
	{
        // List may not exist yet at this point.
        if (recyclerView == null)
        {
        	return;
        }
        else if (recyclerView.getAdapter() == null)
        {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540175));
        }
        else
        {
	        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null)
	        	adapter.setPlaylist(playlist);
        }
        
        restoreScroll();
        
    	if ((playlist != null) && (audioService != null))
    	{
    		if (autoPlayIndex >= 0)
    		{
    			boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
    				playTrack(autoPlayIndex);
    			autoPlayIndex = -1;
    		}
    		else
    		{
    			// Without a requested index and without autoPlayFirst nothing plays, and the flags
    			// are left as they are.
    			if (!autoPlayFirst)
    				return;
    			boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
    				playTrack(0);
    		}
			autoPlayFirst = false;
    	}
	}
	
	/**
	 * Scrolls to the row index saved under listIndex, or to row 0 when none was saved.
	 */
	private void restoreScroll()
	{
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null)
        {
        	int scrollY = activityPrefs.getInt("listIndex", 0);
        	if (layoutManager != null)
        		layoutManager.scrollToPosition(scrollY);
        }
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's player state and current index.
	 */
	private void saveScroll()
	{
		if (layoutManager != null)
		{
			int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollY == -1)
				scrollY = 0;
			
	        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
	        if (activityPrefs != null)
	        {
	            SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
	            if (activityPrefsEditor != null)
	            {
	            	activityPrefsEditor.putInt("listIndex", scrollY);
					if (playlist != null)
					{
						activityPrefsEditor.putString("playerState", playlist.playerState.name());
						activityPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					activityPrefsEditor.commit();
				}
			}
		}

		return;
	}
	
	/**
	 * The manager reads its static current playlist, so that playlist is set before the SAVE
	 * request is started.
	 */
	private void savePlaylist()
	{
    	Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540175.PlaylistManager.action.SAVE", null, this, Audio540175_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540175_playlist.json");
    	Audio540175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	// Hands a newly loaded playlist to the audio service, keeping the
	// service's current track selected when the playlist is the same one.
	private void syncServicePlaylist(Playlist newList)
	{
		// If the service holds another object for the same playlist, its current track is looked
		// up in newList so the selection survives the swap. The selection is left alone when the
		// service list belongs to a different playlist. The service is handed newList even when
		// its own list is null.
		if ((audioService != null) && (newList != null))
		{
			// With no service list there is no selection to carry over, and the service simply
			// takes newList.
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				
				if (serviceList != newList)
				{
					if (!serviceList.isSameAs(newList))
						return;
					
					int playIndex = serviceList.getCurrentIndex();
					if ((playIndex == -1) || !AudioItem.areSame(serviceList.getItem(playIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Find the track by item first, then by URI
							playIndex = newList.indexOf(item);
							if (playIndex == -1)
								playIndex = newList.indexOfUri(item.uri);
						}
						else
						{
							playIndex = -1;
						}
					}
					
					if (newList.isValidIndex(playIndex))
						newList.setCurrentIndex(playIndex);
				}
				// The new list takes over the service's playback state whether or not it is the
				// same object.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * -1 resolves the text color from the toolbar theme, keeping the previous activeColor when the
	 * theme cannot be resolved. dimColor is the theme's secondary color derived from activeColor,
	 * and both tints are then applied to the control views.
	 */
	private void applyThemeColor(int textColor)
	{
		if (textColor == -1)
		{
        	int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if (resId != 0)
        	{
            	textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
				activeColor = textColor;
        	}
		}
		else
			activeColor = textColor;
		dimColor = activeColor;
    	int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (toolbarResId != 0)
    	{
    		dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarResId), activeColor);
    	}
	    
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
		return;
	}

	private static String getEventName() 
	{
		// Always returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() 
	{
	    // True only when external storage is mounted; setSound refuses to run without it.
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Sets the mode on this playlist and on the service's list, reshuffling for SHUFFLE, then
	 * updates the button and stores PLAYLIST_MODE, which getShuffleMode reads back first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		AudioService service = audioService;
		Playlist serviceList = service != null ? service.getPlaylist() : null;
		
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled separately only when it is not this playlist
				// according to isSameAs, so a shared playlist is shuffled once.
				if ((playlist == null) || !serviceList.isSameAs(playlist))
					serviceList.shuffle();
			}
		}
	    
		updateShuffleButton(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
        	SharedPreferences.Editor prefsEditor = settings.edit();
        	if (prefsEditor != null)
        	{
            	prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
	            prefsEditor.commit();
        	}
        }
        if ((message != null) && (message.length() > 0))
        	showToast(message);
	}
	
	/**
	 * Applies the mode to the service and this playlist, updates the button and stores
	 * REPEAT_MODE, which getRepeatMode reads back first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		AudioService service = audioService;
		if (service != null)
			service.setRepeatMode(repeatMode);
		
		Playlist playlist = this.playlist;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatButton(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
        	SharedPreferences.Editor prefsEditor = settings.edit();
        	if (prefsEditor != null)
        	{
            	prefsEditor.putString("REPEAT_MODE", repeatMode.name());
	            prefsEditor.commit();
        	}
        }
		if ((message != null) && (message.length() > 0))
	    	showToast(message);
	}
	
	/**
	 * Checks storage, the playlist and the index, refuses live streams, and requires a phone radio
	 * for ringtones; only then does it start SetRingtoneService with the item, folder and type.
	 * Each failure shows its own toast.
	 */
	private void setSound(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			Playlist list = playlist;
			if (list != null)
			{
				AudioItem item = list.isValidIndex(index) ? list.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
					}
					else if ((type != RingtoneManager.TYPE_RINGTONE) || hasCellular())
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", list.folder);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
					}
					else
		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int type)
	{
		String name = null;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/**
	 * True unless a telephony manager reports PHONE_TYPE_NONE, so a missing telephony manager also
	 * counts as cellular.
	 */
	private boolean hasCellular()
	{
		boolean ret = true;
	    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
    		ret = false;
	    return ret;
	}

	/**
	 * Selects the index in this playlist and asks the service to play it. Nothing is started when
	 * the adapter has no item at that index or no service is bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
	
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
	    	Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
	    	startService(playIntent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			// Without a live binding the play intent is also used to bind, and onServiceConnected
			// then refreshes the controls.
			if (!playerBound)
			{
				binding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}
	
	private boolean isPlayingCurrent()
	{
		// True only when a service is bound and plays the playlist this screen shows, compared
		// with isSameAs.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	
    private boolean isNewUrl(String url)
    {
    	// A null URL is never new; otherwise any URL other than lastBadHtml is.
    	return (url != null) && !url.equals(lastBadHtml);
    }
    
    /**
     * Ends a lookup: clears the task and pending item, then on the main thread removes the
     * progress dialog, fills the info fields and shows dialog 2. Artist, album and year are always
     * blank for stream info.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
		infoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
	        handler.post(new Runnable()
	        {
				@Override
				public void run() 
				{
					removeDialog(3);
					
                    String descr;
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                		String lineSep = System.getProperty("line.separator");
                    	
                    	// A song title is shown below the item title after two line separators,
                    	// such as Station, an empty line, then Song; without one, only the item
                    	// title is used.
                    	infoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                    	// A status of 0 reads as offline and any other value as online.
                    	String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    	
                        String curList = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                		String peakList = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                		String maxList = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                		String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                		
                		descr = status + lineSep + curList + lineSep + peakList + lineSep + maxList + lineSep + bitRate;
                	}
                	else
					{
                		infoTitle = item.title;
                		descr = "";
					}
					
					infoShoutcast = descr;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
	                
					infoScrollY = 0;
					showingTrackInfo = true;
					
					showDialog(2);
					isNewUrl(item.uri);
				}
	        });
		}
    }

    // The steps of a track info result that TrackInfoCallback and TrackInfoRunnable take on the
    // main thread.
    void clearInfoTask() { infoTask = null; }
    void clearPendingInfoItem() { trackInfoItem = null; }
    void resetTrackInfoScroll() { infoScrollY = 0; }
    
    private void setTrackTitle(String title)
    {
    	// The text is kept in statusText even when no title view exists yet, so it can be saved
    	// and compared later.
    	statusText = title;
    	
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
        	trackTitleView.setText(title);
    }
    
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
                
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
                
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service when it plays this playlist,
	 * and otherwise resets them to the idle look. The seek bar is looked up again on each call.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
	        if ((audioService != null) && isPlayingCurrent())
	        {
	    		seekBar.setEnabled(true);
                if (audioService.hasTrack())
	        	{
	    			seekBar.setMax(audioService.getDuration());
                    
			    	// The service's now-playing text replaces the title only when no title is
			    	// shown yet or the title reads no track.
			    	if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
	                  setTrackTitle(audioService.getNowPlayingText());
		            int position = audioService.getPosition();
		            String positionText;
	        		if (position != -1)
	        		{
		                seekBar.setProgress(position);
		                positionText = TimeFormatter.format(position);
	        		}
	        		else
	        		{
	        			seekBar.setProgress(0);
	        			positionText = "0:00";
	        		}
	        		setCurrentTime(positionText);
	        		int duration = audioService.getDuration();
	        		setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00"); 
	                if (audioService.isPlaying())
	                  seekBar.postDelayed(progressRunnable, 1000);
	             }    
                else
                {
                	seekBar.setProgress(0);
                }
                
	        	// A new listener replaces the previous one on each call. Only drags by the user
	        	// seek, and only while this playlist is playing, but the elapsed time follows the
	        	// drag either way.
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                    	if (!fromUser || (audioService == null)) 
                    		return;

                		if (isPlayingCurrent())
                			audioService.seekTo(progress);
                    	setCurrentTime(TimeFormatter.format(progress));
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
	        	return;
	        }
	        
    		// Not playing this playlist: the bar is disabled, times reset to 0:00, the title reads
    		// no track and the rows are redrawn.
    		seekBar.setEnabled(false);
    		seekBar.setProgress(0);
    		updatePlayPauseButtons(false);
	    	setCurrentTime("0:00");
	    	setTotalTime("0:00");
	    	setTrackTitle(getString(R.string.no_track));
	    	stopBlink();
	    	
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}					
		}
    }

	private void stopBlink() 
	{
		// Nothing is done until the time label has been found, so a blink timer can keep running
		// if stopBlink comes earlier.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Expands the refresh item's action view when the menu exists; otherwise marks the request
     * pending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
    	boolean pending;
    	if (refreshItem != null)
    	{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
    	}
    	else
    	{
    		pending = true;
    	}
		refreshPending = pending;
    }
    
    /**
     * Collapses the action view when present and clears any pending request.
     */
    private void stopRefreshAnimation()
    {
    	if (refreshItem != null)
    	{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
		refreshPending = false;
    }

    /**
     * Records the request, then needs external storage write access. Without it a rationale dialog
     * or the system prompt asks for it, using the sound type as request code; with it the sound is
     * set at once and the pending request is cleared.
     */
    private void setSoundWithPermission(int type, int index)
    {
    	pendingType = type;
    	pendingIndex = index;
    	
	    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
	    {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() 
                    {
                        @Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission
									ActivityCompat.requestPermissions(Audio540175.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									return;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
						    		pendingType = -1;
						    		pendingIndex = -1;
									return;
							}
						}
                    },
                    new DialogInterface.OnCancelListener() 
                    {
						@Override
						public void onCancel(DialogInterface dialog) 
						{
				    		pendingType = -1;
				    		pendingIndex = -1;
							return;
						}
                    });
				return;
	        }
	        else
	        {
	            // Request the permission. The result will be received in onRequestPermissionsResult().
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
	            return;
	        }
	    } 
	    else 
	    {
	        // Permission is already available
	        switch (type)
	        {
	        	case 1:
			        setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			        break;

	        	case 2:
			        setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			        break;

	        	case 3:
			        setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			        break;

	        	default:
	        		break;
	        }
    		pendingType = -1;
    		pendingIndex = -1;
	    }
    }

    /**
     * Records the request and explains why system write-settings access is needed. OK opens the
     * system screen for this package with request code 50, which onActivityResult handles; cancel
     * or back drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
    	pendingType = type;
    	pendingIndex = index;
    	
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
  			    new DialogInterface.OnClickListener() 
                {
                    @Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
						        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));

						        startActivityForResult(intent, 50);
								return;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
					    		pendingType = -1;
					    		pendingIndex = -1;
								return;
						}
					}
                },
                new DialogInterface.OnCancelListener() 
                {
        			@Override
					public void onCancel(DialogInterface dialog) 
					{
			    		pendingType = -1;
			    		pendingIndex = -1;
					}
                });
    }
    
    /**
     * The same listener serves both buttons, and the which argument tells them apart.
     */
    private void showPermissionDialog(String message, 
    		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

	private void updatePlayPauseButtons(boolean playing) 
	{
		// The pause button shows only while the service plays this playlist; otherwise play is
		// shown, so exactly one of the two is visible.
		playing = playing && isPlayingCurrent();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

    /**
     * SEQUENTIAL shows the shuffle icon dimmed; SHUFFLE keeps the current icon in the active
     * color.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
    	ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) 
        {
    		int color;
        	switch (shuffleMode)
        	{
        		case SEQUENTIAL:
        			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        			color = dimColor;
				    break;
				case SHUFFLE:
					color = activeColor;
				    break;
				default:
        			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
        	}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
     * icon, both in the active color.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
    	ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) 
        {
    		int color;
        	switch (repeatMode)
        	{
        		case OFF:
        			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			color = dimColor;
				    break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
				    break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				    color = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
        	}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void showToast(String text)
	{
		// Empty or null text shows nothing, so callers can pass a null message to skip the toast.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
		    	toast.setText(text);
		    	toast.show();
			}
		}
	}
}
