/*
 * An activity that lists the tracks of one playlist and drives their playback, cache state and
 * ringtone use through background services. It binds to AudioService for playback and to
 * AudioCacheService for per-track download records, and listens for local broadcasts from the
 * playback service, the ringtone service and the playlist manager service to keep the seek bar,
 * title, buttons and list current. The playlist is either built straight from resource arrays or,
 * when expandable, loaded or expanded by the manager service, which passes it back through its
 * static current playlist and a broadcast. Shuffle and repeat modes are persisted in shared
 * preferences. onStart binds both services and registers the receivers; onStop reverses that and
 * saves an expandable playlist.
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

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks. A row tap
 * plays that track; a long press builds a context menu whose group id selects the action and whose
 * item id carries the row position into onContextItemSelected.
 */
public class Audio540254 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Applies the playlist manager service's results. A loaded or expanded playlist replaces the
	 * current one but keeps the repeat and shuffle modes read before the swap. A missing saved
	 * playlist starts an expansion, and an expansion error only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because afterwards the comparison would
				// run against the new list. It is true when the service has no list yet or holds
				// this screen's list, so only then is the service pointed at the new list.
				boolean needsReset = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
				// Read before playlist changes, because without preferences both getters fall back
				// to the playlist field.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio540254_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// When the service holds the same list, this carries its current track
					// position over to the new list before handing the new list to the service.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager service; the expanded
					// branch below does not need this, because expandPlaylist asks the service to
					// save after expanding.
					savePlaylist();
					// Resets the start index to 0, as the other places that hand the service a
					// playlist do.
					if (needsReset) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackState();

					// A paused track on this list makes the current time blink, the same as after
					// a fresh bind.
					if (audioService != null) {
						if (isPlayingCurrentList()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the list is rebuilt from the resource arrays
				// through an expansion, which answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as the loaded case, taken before playlist is replaced.
				boolean needsReset = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio540254_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (needsReset) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// expandPlaylist started the spinner; it is stopped here whether or not a playlist
				// came back.
				hideRefreshSpinner();
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other non-null string.
				String statusStr = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					 	case ERROR_EXPANDING:
					 		hideRefreshSpinner();
					 		break;
					 	default:
					 		break;
					}
				}
			}
		}

	}

	/**
	 * Registered in onStart so the ringtone service's result broadcasts have a receiver; both
	 * actions are matched but neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Mirrors the playback service's broadcasts onto the controls. A broadcast arriving while the
	 * service plays some other list is dropped at once, so playback started elsewhere does not
	 * move this seek bar or change this title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentList()) {
				return;
			}
			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name; a null or unknown value
				// makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// A new track is starting: the title comes from the service, the pause button
					// shows, and the position and time go back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// refreshPlaybackState reads duration and position again and restarts the
					// one-second progress polling.
					case Playing:
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// After a stop the title is blanked, unless it already shows the no-track
					// text, which is left in place. A null statusText leaves the title unchanged.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// Pausing makes the current time blink until the next Preparing, Playing or
					// Stopped state.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after each state change, so rows can show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// refreshPlaybackState takes from getDuration. A missing extra gives 0.
					int pos = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					// When the player is stopped and the title is not the placeholder, the new
					// text is blanked. A stopped player then keeps an empty title instead of
					// reviving old track text.
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
				// An error message takes the title's place; without a message the title is left as
				// it was.
				String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Off the main thread, brings the cache service's record for each playlist track into line
	 * with the files on storage and with what the playback service is doing. The activity field
	 * must be set before execute. The Boolean result tells onPostExecute whether any record
	 * changed, so the list is redrawn once rather than per track.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio540254 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			// Nothing to reconcile without a playlist or a bound cache service, so the result is
			// false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}
    		// When the cache cannot be used, foundFile is false for each track. Any record marked
    		// complete is then set back to incomplete, and any DOWNLOADED record is set to NONE.
    		boolean externalStorageMounted = NetworkState.canUseCache();
			boolean queuedDownloads = NetworkState.canDownload();
			// With a playback service, queued downloads are started and play states are mirrored
			// as well. Without one, the else branch only checks files.
			if (activity.audioService != null) {
    			boolean currService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    			// When the service plays another list, AudioItem.empty() is compared against each
    			// track instead of the service's current item.
    			AudioItem currItem = currService ? activity.audioService.getCurrentItem() : AudioItem.empty();
    			int count = activity.playlist.size();
	    		for (int i = 0; i < count && !isCancelled(); i++) {
	    			AudioItem item = activity.playlist.getItem(i);
	    			if (item != null) {
		    			String url = item.uri;
		    			boolean isCurrItem = item.matches(currItem);
		    			if (activity.audioCacheService.hasItem(url)) {
	    					CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
	    					// A record claims a complete file; if the file is not found it is
	    					// marked incomplete.
	    					if (cacheItem.complete) {
								boolean foundFile = externalStorageMounted && activity.cachedFileExists(url);
	    						if (!foundFile) {
	    							activity.audioCacheService.setItemComplete(url, false);
	    							changed = true;
	    						}
	    					}
	    					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean foundFile = externalStorageMounted && activity.cachedFileExists(url);
                                if (foundFile) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
	    					}
	    					CacheItem.CacheState state = cacheItem.state;
	    					// Queued items start downloading only when NetworkState.canDownload
	    					// allows, and only for remote items that are not live streams.
	    					if (queuedDownloads && state == CacheItem.CacheState.QUEUED) {
	    						if (item.isRemote() && !item.type.isLiveStream()) {
	    							activity.audioCacheService.downloadFile(item.uri);
	    						}
	    					}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
	    						if (!currService || !isCurrItem) {
		    						activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
		    						changed = true;
	    						}
							}
		    			}
		    			// The current track's record takes STREAMING or PLAYING while the service
		    			// plays, or PAUSED while it is paused. When stopped, cacheState stays null
		    			// and the record is left alone.
		    			if (currService) {
							if (isCurrItem) {
								CacheItem.CacheState cacheState = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
								}
								if (cacheState != null) {
				    	    		activity.audioCacheService.setItemState(url, cacheState);
				    				changed = true;
								}
			    			}
		    			}
	    			}
				}
    		}
    		else {
    			// Same file checks as above without the play-state work. Each continue skips the
    			// changed flag for a record that needed no update: a complete record with its file
    			// present, or a record in any other state.
    			int count = activity.playlist.size();
	    		for (int i = 0; i < count && !isCancelled(); i++) {
	    			AudioItem item = activity.playlist.getItem(i);
	    			if (item != null) {
		    			String url = item.uri;
		    			if (activity.audioCacheService.hasItem(url)) {
	    					CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
	    					if (cacheItem.complete) {
								boolean foundFile = externalStorageMounted && activity.cachedFileExists(url);
	    						if (!foundFile) {
	    							activity.audioCacheService.setItemComplete(url, false);
	    						}
	    						else {
	    							continue;
	    						}
	    					}
	    					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean foundFile = externalStorageMounted && activity.cachedFileExists(url);
                                if (foundFile) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
	    					}
	    					else {
	    						continue;
	    					}
			    			changed = true;
		    			}
	    			}
				}
    		}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object ret) {
			// A cancelled task's result is dropped, so a task cancelled in onStop does not touch
			// the list.
			Boolean changed = (Boolean) ret;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	private static boolean sFirstLaunch = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" setting.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * The last text given to setTrackTitle, recorded even when the title view is missing.
	 * Comparing it with the no-track string decides whether the title may be replaced, and it
	 * survives recreation through the saved state.
	 */
	private String statusText;

	/**
	 * Null until playbackConnection connects and again after onDestroy; callers check it before
	 * use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's result in onStart and again on connect; cleared when onStop unbinds,
	 * so onStart binds again next time.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The track info dialog's contents are kept in fields so onSaveInstanceState can store them
	 * and onPrepareDialog can refill the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. A saved non-null value
	 * makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem gettingTrackInfo;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewNowPlaying compares a URI against this value, and the value survives recreation. Being
     * volatile, a write on any thread is visible to the next read.
     */
    volatile String lastBadHtml;
	/**
	 * Whether Playlist.isExpandable holds for the track type and file arrays. When true, the list
	 * goes through the manager service, the refresh action is offered, and onStop and onRestart
	 * save or reload it.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Asks refreshList or the service connection to start track 0 once both the playlist and the
	 * service exist; cleared once acted on.
	 */
	private boolean autoPlayOnLoad;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu has no refresh action or has not been created
	 * yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner was asked for before the menu item existed, so onCreateOptionsMenu
	 * can show it; kept across recreation.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be open; cleared by its OK button or a cancel.
	 * After recreation, onPrepareDialog refills the dialog only when this is set.
	 */
	boolean showingTrackInfo;

	/**
	 * This screen's list. After onServiceConnected it may be the very instance the service holds,
	 * so changes to its index or modes are shared with the service.
	 */
	private Playlist playlist;
	private CacheRequest pendingAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate fills it from AppDefaults.getAppNameId; it picks the app name used in
	 * fallback share text.
	 */
	int mediaType = -1;

	/**
	 * The ringtone request carried across the permission dialogs; -1 means none. Types 1, 2 and 3
	 * also serve as the permission request codes.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colors used until applyThemeColors runs at the end of onCreate.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * True between the playback service connecting and onStop unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called, so onStart and playTrackAt do not bind again while a
	 * connection is still pending; onStop unbinds whenever either flag is set.
	 */
	private boolean bindRequested = false;

	/**
	 * Flags that decide which context menu entries and handlers are active.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

    /**
     * Flipped on each blinker tick to alternate the current time's visibility.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
	 * means none. It is consumed once, by refreshList or the service connection.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, reconciles the activity's playlist with the service's and applies any pending
	 * auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands the service over through serviceRef, whose get may yield null,
			// hence the null check that follows.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackState();

			if (audioService != null) {
				if (isPlayingCurrentList()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no tracks takes this list and starts from its first track,
					// without auto-resume.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					}
					else {
						// When the service already holds the same list, its instance is adopted
						// here and in the adapter, so both sides share one current index and
						// player state.
						if (playlist.isSameAs(servicePlaylist)) {
			    			playlist = servicePlaylist;
			    			audioService.startIndex = 0;
			    			audioService.setAutoResume(false);
			    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			    			if (adapter != null) {
			    				adapter.setPlaylist(servicePlaylist);
			    			}
			    		}
					}
					// Auto-play only starts when the service is stopped, or paused on a different
					// list, so ongoing playback of this list is not restarted. The request is
					// consumed either way.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
							playTrackAt(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnLoad = false;
					}
					else if (autoPlayOnLoad) {
						playTrackAt(0);
						autoPlayOnLoad = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * Runs on every connect, so each bind repeats the switch to the shared cache file and the
	 * merge request for this screen's file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio540254_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears only the pending request; audioCacheService and cacheBound are left as they
			// are.
			pendingAction = null;
		}
	};

    /**
     * Each tick flips the current time between visible and invisible; stopBlinking stops the timer
     * and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

	/**
	 * Polls the service once a second while it plays. It stops rescheduling itself as soon as
	 * isPlaying is false, and refreshPlaybackState starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					// -1 means no position is known. The bar gets -1, which setProgress clamps to
					// its minimum, and the time shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event": "Audio" lowercased, then "_" and "event".
	 */
	private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Builds the share text for a track. Without a title, the URI alone is used. With a title,
	 * whichever of artist, album and year are present follow in parentheses, then the URI if the
	 * item has one. For example, title "Song", artist "Ann", no album and year "1999" give "Song
	 * (Ann, 1999)" before the URI. A null item gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                // For remote items the URI follows after a space.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
		}
		// Wrapped in the listening_to format; an empty result stays "", and the share handlers
		// then fall back to the app name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Records the request, then ensures the storage write permission. If it is missing, it either
	 * explains first or asks at once, using ringtoneType as the request code, and
	 * onRequestPermissionsResult maps 1, 2 and 3 back to a ringtone type. If it is already
	 * granted, the ringtone is set now.
	 */
	private void requestRingtonePermission(int ringtoneType, int selectedTrackPosition) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackPosition = selectedTrackPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, the user sees the explanation before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public final void onClick(DialogInterface dialog, int which) {
	                    	switch (which) {
	                    		case DialogInterface.BUTTON_POSITIVE:
				    				// Only the positive button asks for the permission; the
				    				// negative button clears the pending request.
				    				ActivityCompat.requestPermissions(Audio540254.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
	                    			break;
		                    	default:
				    				pendingRingtoneType = -1;
				    				pendingTrackPosition = -1;
				    				break;
	                    	}
	                    }
	                },
	                new DialogInterface.OnCancelListener() {
	                    @Override
	                    public final void onCancel(DialogInterface dialog) {
	                    	pendingRingtoneType = -1;
	            			pendingTrackPosition = -1;
	            		}
	                }
				);
			}
			else {
	            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			int type = -1;
			// request codes 1, 2 and 3 map to ringtone, notification and alarm
			switch (ringtoneType) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					setRingtone(selectedTrackPosition, type);
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(selectedTrackPosition, type);
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					setRingtone(selectedTrackPosition, type);
					break;
				default:
					break;
			}
        	// The request is done, so the pending values are cleared.
        	pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Asks the manager service to read the saved playlist file. It answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, depending in part on maxAgeMillis; onCreate passes 86,400,000 ms (one
	 * day) or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.action.LOAD", null, this, Audio540254_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540254_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/** Forgets the finished info task, so a cancel of the progress dialog finds nothing to cancel. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/** Forgets the item the info was asked for, so onSaveInstanceState no longer saves it. */
	void clearTrackInfoItem() {
		gettingTrackInfo = null;
	}

	/** New track info opens at the top of the dialog. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called with a fetch result; the work is posted to the main handler, which replaces progress
	 * dialog 3 with info dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
                @Override
                public void run() {
	                removeDialog(3);
					String status;
					// Without stream info, only the item's title and description are shown.
					if (info != null && info != StreamInfo.empty()) {
						String CLRF = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// When the stream reports a song title, it goes under the item's title
							// after two line separators.
							trackInfoTitle = item.title + CLRF + CLRF + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
	    				// A non-zero status reads as online. The lines list current and unique
	    				// listeners, peak, maximum and bitrate.
	    				status = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + CLRF
	    						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + CLRF
	    						+ getString(R.string.metadata_peak_listeners, info.peakListeners) + CLRF
	    						+ getString(R.string.metadata_max_listeners, info.maxListeners) + CLRF
	    						+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						status = "";
					}
					trackInfoShoutcast = status;
					// Artist, album and year are blanked, so values from an earlier dialog do not
					// reappear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
	    			showingTrackInfo = true;
	    			showDialog(2);
	    			isNewNowPlaying(item.uri);
				}
            });
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the accent color. SHUFFLE keeps the button's
	 * present drawable and only recolors it in the primary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates both the local list and the service's list, redraws the icon, and persists the mode
	 * under PLAYLIST_MODE, which readSavedShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's copy is shuffled only when it is not equal to the local list, so a shared
		// list is not shuffled twice.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// avoid shuffling the same list twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes synchronously, so a getShuffleMode call right after sees the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local list, redraws the icon, and persists it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service is told directly rather than through its playlist field.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons; its which argument tells positive from negative. The
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener)
        	.setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * The pause button shows only when playing is true and the service plays this list; otherwise
	 * the play button shows. Views are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean onCurrentList = playing && isPlayingCurrentList();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (onCurrentList) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (onCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null or empty key, or no bound cache service, gives false without touching the file
	 * system.
	 */
	private boolean cachedFileExists(String key) {
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null text counts as new.
	 */
	private boolean isNewNowPlaying(String text) {
		return text != null && !text.equals(lastBadHtml);
	}

	/**
	 * Records the request, then offers the system write-settings screen. onActivityResult with
	 * request code 50 resumes the flow if the permission was granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int selectedTrackPosition) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackPosition = selectedTrackPosition;
		String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
        	new DialogInterface.OnClickListener() {
        		@Override
        		public final void onClick(DialogInterface dialog, int which) {
        			switch (which) {
        				case DialogInterface.BUTTON_POSITIVE:
        			            // The package URI opens the settings page for this app rather than
        			            // the general list.
        			            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        			            intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
        			            startActivityForResult(intent, 50);
                			break;
                    	default:
        					pendingRingtoneType = -1;
        					pendingTrackPosition = -1;
                			break;
        			}
        		}
        	},
        	new DialogInterface.OnCancelListener() {
        		@Override
        		public final void onCancel(DialogInterface dialog) {
        			pendingRingtoneType = -1;
        			pendingTrackPosition = -1;
        		}
        	}
        );
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service holds an
	 * unrelated list (not isSameAs), the method returns without touching the service at all.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service without a list just receives the new one.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Identical instances need no index transfer, only the state copy below.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the playing item.
					// Otherwise the playing item is looked up in the new list, first as an equal
					// item and then by URI. For example, an index of 3 that no longer matches is
					// replaced by wherever the same URI sits in the new list.
					int currIndex = servicePlaylist.getCurrentIndex();
					if (currIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
						AudioItem curr = audioService.getCurrentItem();
						if (curr != null) {
							currIndex = newPlaylist.indexOf(curr);
							if (currIndex == -1) {
								currIndex = newPlaylist.indexOfUri(curr.uri);
							}
						}
						else {
							currIndex = -1;
						}
					}
					// A position that is not found (-1) leaves the new list's own index.
					if (newPlaylist.isValidIndex(currIndex)) {
						newPlaylist.setCurrentIndex(currIndex);
					}
				}
				// The new list takes the service's playback state so rows and buttons show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so quick messages replace each other rather than queueing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 means the primary color is taken from the toolbar theme, and stays as it was
	 * if that theme is absent. The accent color is derived from the primary one. Play, pause,
	 * previous, next, the title and both times use the primary color; shuffle and repeat use the
	 * accent.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarContext = ThemeUtils.resolveTheme(this, toolbarThemeId);
				swatchColor = ThemeUtils.getPrimaryColor(toolbarContext);
				primaryColor = swatchColor;
			}
		}
		else {
			primaryColor = swatchColor;
		}
		accentColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarContext = ThemeUtils.resolveTheme(this, toolbarThemeId);
			accentColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order, external storage, the playlist, a valid item, that the item is not a live
	 * stream, and phone hardware when a call ringtone is wanted, with a toast for each failure.
	 * The ringtone service then gets the item, its folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local index first, then fetches the item at the same position from the adapter,
	 * whose list is this playlist after refreshList.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				final String playAction = audioService.getPlayAction();
				Intent intent = new Intent(playAction, null, this, audioService.getClass());
				intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// Not yet bound: the same play intent is used to bind, and onServiceConnected
				// refreshes the controls. Bound: the controls are refreshed now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackState();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int typeLabelId = 0;
    	switch (ringtoneType) {
    		case RingtoneManager.TYPE_RINGTONE:
    			typeLabelId = R.string.ringtone;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			typeLabelId = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			typeLabelId = R.string.alarm_sound;
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
        return getString(typeLabelId);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later checks still see
	 * the intended text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the manager's current playlist to a list built with this screen's id, modes and owner
	 * before the service starts. The service then fills it from the four resource arrays and saves
	 * it to the JSON file, answering with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540254_PlaylistManager.class);

		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.id = "Audio540254/playlist_38";
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
		Audio540254_PlaylistManager.setCurrentPlaylist(pb.build());

		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540254_track_files);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540254_track_titles);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540254_track_descriptions);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540254_track_types);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540254_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540254));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

    	// Scrolls back to the row stored by saveListPosition.
    	restoreListPosition();

		if (playlist != null && audioService != null) {
			// Same rule as the service connection: a requested track plays only when the service
			// is stopped, or paused on another list. Auto-play waits until both the playlist and
			// the service exist.
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
		    		playTrackAt(autoPlayTrack);
				}
	    		autoPlayTrack = -1;
			}
	    	else {
	    		// Nothing was asked to start, so there is no flag to clear.
	    		if (!autoPlayOnLoad) {
	    			return;
	    		}
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(0);
				}
	    	}
			autoPlayOnLoad = false;
		}
	}

    /**
     * A fixed preference file name holds the modes, while the list position uses this activity's
     * own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
            "com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved value wins. Since readSavedRepeatMode returns OFF when nothing is stored, the
     * fallbacks below run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = readSavedRepeatMode();
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.repeatMode;
    		}
    		else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
    		}
    		else {
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		}
    		else {
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Scrolls to the saved first fully visible row, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(listIndex);
            }
        }
	}

	private void saveListPosition() {
		if (layoutManager != null) {
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	// No fully visible row gives -1, which is stored as 0.
        	if (listIndex == -1) {
        		listIndex = 0;
        	}
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	if (editor != null) {
					editor.putInt("listIndex", listIndex);
		            if (playlist != null) {
		            	// The player state name and current track index are stored alongside the
		            	// scroll position.
		            	editor.putString("playerState", playlist.playerState.name());
		                editor.putInt("currentTrack", playlist.getCurrentIndex());
		            }
	        		editor.commit();
	        	}
	        }
		}
	}

	/**
	 * The seek bar is looked up when onStop has cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True only when both exist and the service's list is the same list as this screen's.
	 */
	private boolean isPlayingCurrentList() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so the answer is true.
	 */
	private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23
        		? Settings.System.canWrite(this)
    			: true;
	}

	private boolean hasPhoneHardware() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
        if (blinker != null) {
    		blinker.start();
        }
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, the action view expands at once; otherwise the request waits in
	 * progressPending.
	 */
	private void showRefreshSpinner() {
		boolean showPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showPending = false;
		}
		// the menu item may not exist yet; show the progress once it does
		progressPending = showPending;
	}

	/**
	 * Clears any pending request as well, so a later menu creation does not show the spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Brings the controls into line with the service. Unless the service plays this list,
	 * everything is reset to zero, disabled and no-track.
	 */
	private void refreshPlaybackState() {

		// Looked up on each call because onStop clears the field; a layout without a seek bar ends
		// here.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentList()) {
			seekBar.setEnabled(true);
			// Without a current track the bar stays at 0, but it is still enabled and listens for
			// touches.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when none has been set or the
				// placeholder is showing, so an error or blank title is kept.
				if (trackTitleView == null || statusText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				else {
	                String noTrack = getString(R.string.no_track);
					if (statusText.equals(noTrack)) {
						setTrackTitle(audioService.getNowPlayingText());
					}
				}

				// -1 from getPosition or getDuration shows 0:00.
				String currTime = "0:00";

				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					currTime = TimeFormatter.format(pos);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currTime);

				int dur = audioService.getDuration();
				currTime = dur != -1 ? TimeFormatter.format(dur) : "0:00";
				setTotalTime(currTime);

				// Polling starts only while playing; progressRunnable stops itself once playback
				// stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while this list is the one playing; programmatic
			// setProgress calls leave fromUser false.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentList()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager service saves whatever playlist is its current one, so that is set just before
	 * the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.action.SAVE", null, this, Audio540254_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540254_playlist.json");
		Audio540254_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
		}
	}

	/**
	 * Item ids carry the row position; group ids 1 to 4 and 6 match the cases in
	 * onContextItemSelected. The ringtone entry is offered only on devices with phone hardware.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			    // The track info entry needs an item; without one the header falls back to a
			    // generic title.
			    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if (showRingtoneMenu && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
		    if (showShareMenu) {
	            menu.add(4, position, 0, R.string.audio_context_menu_share);
		    }
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540254_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onActivityResult(int request, int resultCode, Intent data) {
    	// returning from the write-settings screen
    	if (request == 50) {
	    		// Granted: the flow continues with the storage permission step. Denied: the
	    		// request is dropped.
	    		if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
						requestRingtonePermission(pendingRingtoneType, pendingTrackPosition);
					}
    			}
	    		else {
					pendingRingtoneType = -1;
					pendingTrackPosition = -1;
	    		}
    	}
        super.onActivityResult(request, resultCode, data);
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * Dispatches the control buttons. Play, pause and stop go to the service as intents. Previous
	 * and next move the service when this list is playing, and otherwise only the local index,
	 * with a redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// The service is given this list first, so play starts this screen's list even if
				// it was playing another.
				if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback resumes from the list's current index, or 0 without a list.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
					startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingCurrentList()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentList()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// A press toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Each press steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (getRepeatMode()) {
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

    /**
     * The item id is the track position, and -1 goes to the base class. The group picks the
     * action: 4 share, 1 to 3 ringtone types, 6 info, 11 download and play, 12 download, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int position = item.getItemId();
    	if (position == -1) {
    		return super.onContextItemSelected(item);
    	}
    	int group = item.getGroupId();
    	Intent intent;
    	switch (group) {
    		case 4:
    			if (showShareMenu) {
    				intent = null;
    				if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
	                        String body = buildNowPlayingText(trackItem);
                        	// An empty text means the track had neither title nor URI, so the app
                        	// name is used instead.
                        	if (body.length() == 0) {
                                String title = AppDefaults.getAppName(this, mediaType);
                                body = getString(R.string.listening_to, title);
	                        }
							intent = new Intent(Intent.ACTION_SEND);
		                    intent.setType("text/plain");
		                    intent.putExtra(Intent.EXTRA_TEXT, body);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
    				}
    				else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
                    if (intent != null) {
                        startActivity(intent);
                    }
    			}
    			break;
    		case 1:
				if (showRingtoneMenu) {
					// The write-settings permission comes first; the storage permission is asked
					// for once it is granted.
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
    		case 2:
    			if (showNotificationMenu) {
    				if (canWriteSettings()) {
    					requestRingtonePermission(2, position);
    				}
    				else {
    					requestWriteSettingsPermission(2, position);
    				}
    			}
    			break;
    		case 3:
    			if (showAlarmMenu) {
    				if (canWriteSettings()) {
    					requestRingtonePermission(3, position);
    				}
    				else {
    					requestWriteSettingsPermission(3, position);
    				}
    			}
    			break;
    		case 6:
    			if (playlist != null) {
    				AudioItem infoItem = playlist.getItem(position);
	        		if (infoItem != null) {
	        			// Setting the item before showDialog(3) matters: onPrepareDialog reads it
	        			// to start the fetch.
	        			gettingTrackInfo = infoItem;
	        			showDialog(3);
	        		}
	        	}
	        	break;
    		case 11:
    			if (playlist != null) {
    				AudioItem playItem = playlist.getItem(position);
	        		if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
    					// Distinct request codes keep each PendingIntent from matching and
    					// replacing an earlier one.
    					int requestCode = RequestCodes.next();
    					Playlist currentPlaylist = playlist;
    					String itemTitle = playItem.title;
    					intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
    					intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
    					intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
    					if (currentPlaylist != null) {
        					intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
    					}
    					intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540254_PlaylistManager.getPackagePrefix());
    					if (itemTitle != null && !itemTitle.isEmpty()) {
    						intent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", itemTitle);
    					}
    					// Packed as a PendingIntent so the playlist can be reloaded from its JSON
    					// file later on.
    					Intent loadIntent = Audio540254_PlaylistManager.createLoadIntent(this, "Audio540254_playlist.json");
    					intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
    					PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
    					if (pending != null) {
	    					// The bound cache service is asked directly to download and then fire
	    					// the play intent. Without it, the cache service is started with a
	    					// DOWNLOAD intent carrying the same play intent.
	    					if (audioCacheService != null) {
	    						audioCacheService.requestDownload(playItem.uri, false, true, pending);
	    					}
	    					else {
	    						Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, 
	    								getApplicationContext(), AudioCacheService.class);
	    				        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", playItem.uri);
    				        	downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
	    						downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pending);
	    				        startService(downloadIntent);
	    					}
                            getEventPrefix();
                            getActivityTitleForAnalytics();
    					}
    					else {
    						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    					}
	    			}
	    		}
    			break;
    		case 12:
    			if (playlist != null) {
    				AudioItem startItem = playlist.getItem(position);
    				if (startItem != null) {
    					if (startItem.isRemote() && !startItem.type.isLiveStream()) {
    						if (audioCacheService == null) {
    							intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, 
    								getApplicationContext(), AudioCacheService.class);
    					        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", startItem.uri);
    					        intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
    					        startService(intent);
    						}
    						else {
    		    	        	audioCacheService.downloadFile(startItem.uri);
    						}
    					}
    				}
    			}
    			break;
    		case 13:
    			if (playlist != null) {
    				if (audioCacheService != null) {
    					AudioItem cancelItem = playlist.getItem(position);
    					if (cancelItem != null) {
    		    	        audioCacheService.cancelDownload(cancelItem.uri);
    					}
    				}
    			}
    			break;
    		case 14:
    		case 15:
    			playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
    			break;
    		case 16:
    			// Pause and stop act only when the row is the current track of the list the
    			// service is playing.
    			if (audioService != null && playlist != null
    					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    				audioService.startIndex = 0;
    				audioService.setAutoResume(false);
	    	        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(intent);
    			}
    			break;
    		case 17:
    			if (audioService != null && playlist != null
    					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    				audioService.startIndex = 0;
    				audioService.setAutoResume(false);
	    	        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
    			}
    			break;
    		case 18:
    			if (audioService != null && playlist != null) {
					// Rewinding the current track also seeks the player to 0; for other rows only
					// the cached progress is reset. Either way the list is redrawn.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    				audioService.startIndex = 0;
	    				audioService.setAutoResume(false);
						audioService.seekTo(0);
		    	        if (audioCacheService != null) {
		    	        	audioCacheService.setItemProgress(playlist.getUri(position), 0);
		    	        }
		    	        changed = true;
					}
					else if (audioCacheService != null) {
    	        		audioCacheService.setItemProgress(playlist.getUri(position), 0);
	    	        	changed = true;
					}
	    	        if (changed) {
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
	    	        }
    			}
    			break;
    		case 19:
    			if (playlist != null) {
    				AudioItem deleteItem = playlist.getItem(position);
    				if (deleteItem != null) {
	    				// Without a bound cache service, the deletion is sent as a DELETE intent
	    				// instead.
	    				if (audioCacheService == null) {
	    					intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, 
	    								getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", deleteItem.uri);
	    					startService(intent);
	    				}
	    				else {
	    	    	        audioCacheService.deleteCached(deleteItem.uri);
	    				}
    				}
	        	}
	        	break;
    		default:
    			return super.onContextItemSelected(item);
    	}
        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered with this local manager in onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio540254_activity_title);

		// Inflates the music controls into the stub; the inflated view takes no id of its own.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        // The layout must contain the recycler; it is used without a null check here and in later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Only filled the first time; the -1 sentinel marks it unset.
		if (mediaType == -1) {
			mediaType = AppDefaults.getAppNameId(this);
		}

        boolean restoreMetaData = false;
		// Restores the info dialog contents, title, spinner and refresh flags after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoreMetaData = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play from the intent applies only to a fresh start, not to recreation.
		if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create; only the service connection and refreshList read it.
		autoPlayOnLoad = false;

		// When the manager service is idle, this screen starts the playlist work. Otherwise the
		// manager's coming broadcast delivers the list.
		if (!Audio540254_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio540254_track_types,
						R.array.Audio540254_track_files);
			if (playlistIsExpandable) {
        		needRefreshAction = true;
  				// 86,400,000 ms, one day, normally; 0 when an info dialog is being restored.
  				long maxAge = showingTrackInfo || restoreMetaData ? 0 : (1 * 24 * 60 * 60 * 1000);
  				loadPlaylist(maxAge);
			}
			else {
				// Lists that need no expansion are built here on the main thread from the four
				// resource arrays.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.id = "Audio540254/playlist_38";
				Playlist.PlaylistBuilder tracks = pb.fromResources(this,
						R.array.Audio540254_track_files,
						R.array.Audio540254_track_titles,
						R.array.Audio540254_track_descriptions,
						R.array.Audio540254_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
		        tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, the flags are set from the arrays on a fresh start, and
			// the spinner shows if it is expanding.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio540254_track_types, R.array.Audio540254_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio540254_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is recorded.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the colors to come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it is fetched; onPrepareDialog
	 * fills or starts them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// OK and cancel both clear showingTrackInfo, so a recreated activity does not reopen the
		// dialog.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
		    })
		    .create();
			break;
		// Indeterminate progress shown while the info fetch runs.
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	// Cancelling stops the running fetch and forgets its item; the dialog is
	            	// removed so it is built afresh next time.
	            	if (trackInfoTask != null) {
		            	trackInfoTask.cancel(true);
		    			trackInfoTask = null;
			    		gettingTrackInfo = null;
		    			removeDialog(3);
	            	}
	            }
	        });
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share action goes to the toolbar with its icon. The refresh item is kept only for
	 * expandable lists, and a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		}
		else {
		    menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base teardown.
	 */
	@Override
	public void onDestroy() {
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
	        // The scroll position is saved first, so refreshList can restore it after the
	        // expansion.
	        case R.id.refresh:
            	saveListPosition();
        		expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
        		handled = true;
        		break;
        	case R.id.share:
                // The share text prefers the service's now-playing text plus the URI of a remote
                // track, then the playlist's current item, and finally the app name.
                String nowPlaying = "";
        		if (audioService != null && audioService.hasTrack()) {
        			String title = audioService.getNowPlayingText();
        			if (title != null && title.length() > 0) {
        				if (!title.equals(getString(R.string.no_track))) {
        					nowPlaying = getString(R.string.listening_to, title);
        				}
        			}
        			AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
        		}
        		else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Only used when the service has no track and the list has a current index.
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
                if (nowPlaying.length() == 0) {
                    String title = AppDefaults.getAppName(this, mediaType);
                    nowPlaying = getString(R.string.listening_to, title);
                }
        		Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        	// Reports through a toast and marks the item handled.
        	case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
        		break;
        	case R.id.repeat_mode_single:
        		if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            		handled = true;
        		}
        		break;
        	case R.id.repeat_mode_all:
        		if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		handled = true;
        		}
        		break;
        	case R.id.repeat_mode_off:
        		if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
            		handled = true;
        		}
        		break;
        	case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
	        case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
	        	break;
        	default:
        		break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

	/**
	 * The list position and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * Dialog 2: each of artist, album, year, stream status and description shows its heading,
	 * divider and text only when its field is non-empty. Dialog 3: the fetch for gettingTrackInfo
	 * is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		if (id == 2) {

			// Nothing is filled unless the dialog is meant to be showing.
			if (showingTrackInfo) {

				if (trackInfoView != null) {
			        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			        if (textView != null) {
			        	String titleText = trackInfoTitle;
			        	if (titleText == null || titleText.length() == 0) {
			        		titleText = getString(R.string.track_has_no_title);
		            	}
			        	textView.setText(titleText);
			        }

			        // The same show-or-hide pattern repeats for each field below.
			        View heading = trackInfoView.findViewById(R.id.artist_heading);
			        View line = trackInfoView.findViewById(R.id.artist_line);
			        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			        	if (heading != null) {
			        		heading.setVisibility(View.VISIBLE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.VISIBLE);
			        	}
			        	if (textView != null) {
			                textView.setText(trackInfoArtist);
			        		textView.setVisibility(View.VISIBLE);
			        	}
		            }
			        else {
			        	if (heading != null) {
			        		heading.setVisibility(View.GONE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.GONE);
			        	}
			        	if (textView != null) {
			        		textView.setVisibility(View.GONE);
			        	}
			        }

			        heading = trackInfoView.findViewById(R.id.album_heading);
			        line = trackInfoView.findViewById(R.id.album_line);
			        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			        	if (heading != null) {
			        		heading.setVisibility(View.VISIBLE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.VISIBLE);
			        	}
			        	if (textView != null) {
			                textView.setText(trackInfoAlbum);
			        		textView.setVisibility(View.VISIBLE);
			        	}
		            }
			        else {
			        	if (heading != null) {
			        		heading.setVisibility(View.GONE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.GONE);
			        	}
			        	if (textView != null) {
			        		textView.setVisibility(View.GONE);
			        	}
			        }

			        heading = trackInfoView.findViewById(R.id.year_heading);
			        line = trackInfoView.findViewById(R.id.year_line);
			        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			        if (trackInfoYear != null && trackInfoYear.length() > 0) {
			        	if (heading != null) {
			        		heading.setVisibility(View.VISIBLE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.VISIBLE);
			        	}
			        	if (textView != null) {
			                textView.setText(trackInfoYear);
			        		textView.setVisibility(View.VISIBLE);
			        	}
		            }
			        else {
			        	if (heading != null) {
			        		heading.setVisibility(View.GONE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.GONE);
			        	}
			        	if (textView != null) {
			        		textView.setVisibility(View.GONE);
			        	}
			        }

			        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			        line = trackInfoView.findViewById(R.id.shoutcast_line);
			        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			        	if (heading != null) {
			        		heading.setVisibility(View.VISIBLE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.VISIBLE);
			        	}
			        	if (textView != null) {
			                textView.setText(trackInfoShoutcast);
			        		textView.setVisibility(View.VISIBLE);
			        	}
		            }
			        else {
			        	if (heading != null) {
			        		heading.setVisibility(View.GONE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.GONE);
			        	}
			        	if (textView != null) {
			        		textView.setVisibility(View.GONE);
			        	}
			        }

			        heading = trackInfoView.findViewById(R.id.description_heading);
			        line = trackInfoView.findViewById(R.id.description_line);
			        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			        	if (heading != null) {
			        		heading.setVisibility(View.VISIBLE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.VISIBLE);
			        	}
			        	if (textView != null) {
			        		textView.setText(trackInfoDescription);
			        		textView.setVisibility(View.VISIBLE);
				            // The scroll is restored in a posted runnable because the text has no
				            // height until layout has run.
				            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				            if (scrollView != null) {
					            scrollView.post(new Runnable() { 
					                @Override
					                public void run() { 
					                    scrollView.scrollTo(0, trackInfoScrollY);
					                } 
					            });
				            }
			        	}
		            }
			        else {
			        	if (heading != null) {
			        		heading.setVisibility(View.GONE);
			        	}
			        	if (line != null) {
			        		line.setVisibility(View.GONE);
			        	}
			        	if (textView != null) {
			        		textView.setVisibility(View.GONE);
			        	}
			        }
				}
			}
		}
		else if (id == 3) {
			// The fetch runs for a live stream, an asset or a remote file. Each listener reports
			// back through showTrackInfo or a fallback.
			final AudioItem item = gettingTrackInfo;
        	if (item != null) {
                // Live streams get stream status rather than tags.
                if (item.type.isLiveStream()) {
                	// A live stream URI equal to lastBadHtml is not fetched again, and the dialog
                	// shows empty info instead.
                	if (isNewNowPlaying(item.uri)) {
                    	gettingTrackInfo = item;
	    				Audio540254_StreamInfoListener streamListener = new Audio540254_StreamInfoListener(this, item);
	    				StreamInfoTask streamTask = new StreamInfoTask(streamListener);
	    				trackInfoTask = streamTask;
	                    streamTask.execute(new String[] { item.uri });
	                    return;
                	}
		            showTrackInfo(item, StreamInfo.empty());
		            return;
                }
                gettingTrackInfo = item;
                TrackInfoListener tagListener = new Audio540254_TrackInfoListener(this, item);
				// Assets are opened from the APK, under the playlist folder when one is set.
				if (item.isAsset()) {
	                AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String path = item.uri;
						String playlistFolder = (playlist != null) ? playlist.folder : null;
						// For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null
						// or empty folder uses the URI alone.
						String assetPath = playlistFolder != null && !"".equals(playlistFolder)
								? playlistFolder + "/" + path
								: path;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
                    }
					catch (IOException e) {
                        // A failed open clears the task and item, and a fallback shows what the
                        // item itself holds.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio540254_TrackInfoFallback(this, item));
                        }
                        return;
					}
				}
            	// Remaining items are fetched by URI with the tag listener.
            	RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
        		trackInfoTask = remoteTask;
        		remoteTask.execute(new String[] { item.uri });
        		return;
        	}
	        // With no pending item, the progress dialog is dismissed and the failure told.
	        if (handler != null) {
	        	handler.post(new Audio540254_TrackInfoErrorRunnable(this));
	        }
		}
    }

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int shuffleOptionId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(shuffleOptionId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatOptionId;
				switch (repeatMode) {
					case OFF:
					default:
						repeatOptionId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatOptionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatOptionId = R.id.repeat_mode_all;
						break;
				}
    			item = subMenu.findItem(repeatOptionId);
    			if (item != null) {
    				item.setChecked(true);
    			}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 come from requestRingtonePermission and map to ringtone, notification and
	 * alarm. A denial just drops the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			    }
			    break;
			case 2:
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			    }
			    break;
			case 3:
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			    }
			    break;
		    default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after any result, including codes handled by the base class.
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}

    @Override
    protected void onRestart() {
    	super.onRestart();

        // Expandable lists are refreshed when the user comes back: an expanded list is expanded
        // again, and a saved one is reloaded if it is no more than one day old.
        if (playlistIsExpandable) {
        	AdManager.refresh();
        	// The manager service's last recorded status decides which of the two runs.
        	PlaylistStatus status = Audio540254_PlaylistManager.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
  				long maxAge = 1 * 24 * 60 * 60 * 1000;
        		loadPlaylist(maxAge);
        	}
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is going through a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the info dialog state and flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view so the dialog reopens at the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds both services and registers the three receivers, each only if not already done, then
	 * refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The cache service keeps the download state of the tracks; it gets this screen's cache files.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type 0.
		if (!serviceBound && !bindRequested) {
	        bindRequested = true;
			Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered once per start and removed in onStop, so no
		// duplicate registration occurs.
		if (audioServiceReceiver == null) {
	        IntentFilter filter1 = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
	        filter1.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter1.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
	        filter1.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
	        filter1.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
	        filter1.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
    	        localBroadcastManager.registerReceiver(audioServiceReceiver, filter1);
        	}
		}

		if (ringtoneReceiver == null) {
	        IntentFilter filter2 = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
	        filter2.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
	        filter2.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
    	        localBroadcastManager.registerReceiver(ringtoneReceiver, filter2);
        	}
		}

		if (playlistReceiver == null) {
	        IntentFilter filter3 = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter3.addAction("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter3.addAction("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter3.addAction("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter3.addAction("com.velvino.lguklaprojectoffln.Audio540254.PlaylistManager.broadcast.ERROR");
	        filter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
	        	localBroadcastManager.registerReceiver(playlistReceiver, filter3);
        	}
		}

		// Shows the right state even before the service connects, by resetting the controls while
		// audioService is still null.
		refreshPlaybackState();
	}

	/**
	 * Undoes onStart: it unbinds, cancels the cache task, unregisters the receivers and drops
	 * cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Unbinding here and clearing the flag lets the next onStart bind again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistIsExpandable && !Audio540254_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

		// Unbinds even when the connection never completed, because bindRequested was set.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
		}

		// Views are dropped so the next lookups find them again after a restart.
		trackTitleView = null;

		seekBar = null;

		hideRefreshSpinner();
		stopBlinking();
	}

    /**
     * A valid toolbar color also becomes the controls' background; the accent color then drives
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
	}

	/**
	 * The base activity calls this to supply this screen's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
