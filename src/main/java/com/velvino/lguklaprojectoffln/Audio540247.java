/*
 * Shows one audio playlist as a scrolling list with player controls, and forwards play, pause,
 * seek, shuffle, repeat, caching, ringtone and share requests to background services. Playback
 * runs in AudioService and download state lives in AudioCacheService. The activity binds to both
 * in onStart and unbinds in onStop, and it learns about state changes through local broadcasts
 * handled by three inner receivers. The playlist comes either straight from resource arrays or,
 * when it must be expanded, from Audio540247_PlaylistManager. That manager is driven by LOAD,
 * EXPAND and SAVE intents and hands results back through a static current-playlist holder plus a
 * broadcast. The playlist field, the bound service references and the shuffle and repeat
 * preferences are shared by every handler, so most methods re-check them for null before use.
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
 * Activity for the playlist screen. It listens to clicks on the control buttons and receives row
 * clicks and row context-menu requests from PlaylistAdapter. Context menu item ids are track
 * positions and group ids select the action, so onContextItemSelected decodes both.
 */
public class Audio540247 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
           /**
            * Last toolbar swatch color passed to onToolbarSwatchReady, other than -1; it is used
            * as the background of the music controls bar.
            */
           private int swatchColor;


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
	    }
	}

	/**
	 * Handles the playlist manager's results: loaded, not loaded, expanded, saved and error. It is
	 * registered in onStart and unregistered in onStop, so results that arrive while the screen is
	 * stopped are not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // the service keeps this playlist only if it is already playing it
			    boolean isPlaying = true;
			    // Because && binds tighter than ||, this is false when the service is bound but
			    // holds no playlist, so isPlaying stays true and the service is handed the new
			    // list below. Only a missing service or a different service playlist clears it.
			    if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
                // get the current repeat and shuffle modes
                Playlist.RepeatMode repeat = getRepeatMode();
                // Both modes are read before the field is replaced, so the loaded list takes on
                // the screen's modes. Those come from the saved preferences, or from the old
                // playlist when no preferences are available, not from whatever the file held.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // get the new playlist
				Playlist newPlaylist = Audio540247_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // apply the current repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Moves the service's current track index and playback state onto the freshly
                    // loaded list before the UI redraws, so the playing row stays highlighted.
                    syncServicePlaylist(playlist);
                    // refresh the UI
                    refreshList();
                    // set the shuffle and repeat buttons according to playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // save the playlist now that it has been loaded
                    savePlaylist();
					// re-set current playlist if isPlaying
	                if (isPlaying) {
	                    // Every setPlaylist call in this class is followed by startIndex = 0. Keep
	                    // the pair together.
	                    audioService.setPlaylist(playlist);
	                    // Setting startIndex to 0 after setPlaylist is repeated at every
	                    // setPlaylist call in this class.
	                    audioService.startIndex = 0;
	                }
                    // Redraws the seek bar, times and buttons against the new list. A paused track
                    // then gets its time display blinking again, because refreshPlayerState resets
                    // the blink only on its not-playing branch.
                    refreshPlayerState();
	                if (audioService != null && isPlayingThisPlaylist()) {
	                    AudioService.PlaybackState playbackState = audioService.getState();
	                    if (playbackState == AudioService.PlaybackState.Paused) {
	                        if (blinker != null) {
	                            blinker.start();
	                        }
	                    }
	                }
				}
			} else if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt from the track resource
                // arrays; the manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    // the service keeps this playlist only if it is already playing it
			    boolean isPlaying = true;
			    // Same test as in the loaded branch: a bound service with no playlist keeps
			    // isPlaying true.
			    if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
                // get the current repeat and shuffle modes
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // get the new playlist
				Playlist newPlaylist = Audio540247_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded branch, nothing is saved here: expandPlaylist already asked
                // the manager to save after expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // apply the current repeat and shuffle modes
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    // refresh the UI
                    refreshList();
                    // set the shuffle and repeat buttons according to playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // re-set current playlist if isPlaying
	                if (isPlaying) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }
				}
				// Cancel the progress spinner on the actionbar, if present
	            stopRefreshSpinner();
	        } else if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name. A string that is not a PlaylistStatus constant
				// makes valueOf throw IllegalArgumentException.
				String statusString = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only an expansion error needs handling here, since it is the only
						// request that started the toolbar spinner.
						case ERROR_EXPANDING:
							// Cancel the progress spinner on the actionbar, if present
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
	        }
	    }
	}

	/**
	 * Mirrors the player service's state into the controls. Broadcasts are dropped unless the
	 * service is playing this screen's playlist, so another screen's playback never moves this
	 * seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				// The player type extra is read but not used by any case below.
				int playerType = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState; a null or unknown name
				// makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// A new track is loading: show its title, show the pause button, stop any
					// blink and rewind the seek bar and time to zero.
					case Preparing:
					    if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
					    // onStop sets seekBar to null, so it is looked up again here before it is
					    // reset.
					    if (seekBar == null) {
					        seekBar = (SeekBar) findViewById(R.id.seekbar);
					    }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// if track title was set (e.g. unable to play), change status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
						// refreshPlayerState sets the seek bar's maximum to the track duration and
						// schedules progressUpdater, which then advances the bar each second while
						// playing.
						refreshPlayerState();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the blinker toggles the current time view on and off;
						// resetBlink on the other states stops it and makes the view visible
						// again.
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
                // Every state change redraws the list so the row that shows the playing or paused
                // track follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// call notifyDataSetChanged() to redraw the view and show the change in which track is playing
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
    		    if (seekBar != null) {
					// A missing extra reads as 0, which puts the bar at the start and the time
					// text at TimeFormatter.format(0).
					int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
				    setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string. When the player is stopped
				// and the status already shows other text, such as an error, the new text is
				// replaced by an empty string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
				    nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
	                // if track title was set (e.g. unable to play), don't replace the status text
	                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    nowPlayingText = "";
	                }
				}
			    setTrackTitle(nowPlayingText);
			} else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line; a broadcast without a message leaves the
				// title as it is.
				String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
			    if (errorMessage != null) {
			        setTrackTitle(errorMessage);
			    }
	        }
	    }
	}

	/**
	 * Listens for the two results of SetRingtoneService; it is registered in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

    /**
     * Background pass that reconciles the cache service's per-track records with files on storage
     * and with the player's state, then redraws the list if any record changed. The activity field
     * must be set before execute, because doInBackground reads every field through it.
     */
    final class CacheSyncTask extends AsyncTask {
		Audio540247 activity;

	    @Override
	    protected final Object doInBackground(Object[] args) {
	    	boolean didChange = false;
	        // Needs both a playlist and a bound cache service; without them nothing is checked and
	        // the result is false.
	        if (activity.playlist != null && activity.audioCacheService != null) {
	            // check if file is still stored on media
                boolean isStorageAvailable = NetworkState.canUseCache();
                // Storage and download permission are sampled once per pass, so a change in
                // network state during the loop is picked up only by the next pass.
                boolean isDownloadAllowed = NetworkState.canDownload();
	            // With the player bound, the pass also repairs stuck states and copies the live
	            // state onto the current track; without it, only the file checks in the second
	            // loop run.
	            if (activity.audioService != null) {
	                boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
	                // When another playlist is playing, an empty item is used for the match, so
	                // the isCurrentItem tests below only pick out the playing track of this list.
	                AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
		            int trackCount = activity.playlist.size();
		            // The loop re-checks isCancelled on each track, so onStop's cancel(true) ends
		            // the pass between tracks.
		            for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
		                AudioItem audioItem = activity.playlist.getItem(trackIndex);
		                if (audioItem == null) {
		                    continue;
		                }
		                String audioUri = audioItem.uri;
		                boolean isCurrentItem = (audioItem.matches(currentItem));
		                // check for stale cache info; update cache state
                        if (activity.audioCacheService.hasItem(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            // A complete record is cleared whenever storage cannot be used, even
                            // if the file is still there. For example, with canUseCache false,
                            // isFileCached is false and the complete flag is reset.
                            if (cacheItem.complete) {
                                // check if filename still exists
                                boolean isFileCached = (isStorageAvailable && cachedFileExists(activity, audioUri));
                                if (!isFileCached) {
                                    // reset flag if current cached file no longer exists
                                    activity.audioCacheService.setItemComplete(audioUri, false);
                                    didChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // check if file has been fully cached on media
                                boolean isFileCached = (isStorageAvailable && cachedFileExists(activity, audioUri));
                                if (isFileCached) {
                                    // update complete flag if file is fully downloaded
                                    activity.audioCacheService.setItemComplete(audioUri, true);
                                } else {
                                    // reset state if the file is missing
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                }
                                didChange = true;
                            }
                            // check for stuck item status
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED record is restarted only when downloading is allowed and
                            // the track is a downloadable file rather than a live stream.
                            if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A record left in PLAYING or STREAMING for a track the player is
                                // not on is moved to STOPPED, so the row no longer shows it as
                                // active.
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    // reset state if item is stuck playing or streaming
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }
                        }
                        // The playing track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped player leaves the record
                        // unchanged.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            // update cache state for current item
	                        if (activity.audioService.isPlaying()) {
	                            if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PLAYING);
                                }
                                didChange = true;
	                        } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PAUSED);
                                didChange = true;
	                        }
	                    }
	                }
	            } else {
                    // Without a bound player only stale file flags are repaired; the QUEUED and
                    // PLAYING checks need the player and are skipped.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String audioUri = audioItem.uri;
                        // check for stale cache info; update cache state
                        if (activity.audioCacheService.hasItem(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.complete) {
                                // check if filename still exists
                                boolean isFileCached = (isStorageAvailable && cachedFileExists(activity, audioUri));
                                if (!isFileCached) {
                                    // reset flag if current cached file no longer exists
                                    activity.audioCacheService.setItemComplete(audioUri, false);
	                                didChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // check if file has been fully cached on media
                                boolean isFileCached = (isStorageAvailable && cachedFileExists(activity, audioUri));
                                if (isFileCached) {
                                    // update complete flag if file is fully downloaded
                                    activity.audioCacheService.setItemComplete(audioUri, true);
                                } else {
                                    // reset state if the file is missing
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                }
                                didChange = true;
                            }
                        }
                    }
	            }
	        } else if (activity.playlist != null) {
	            AudioCacheService cacheService = activity.audioCacheService;
	        }
	        // Boxed because the task is declared with raw types; onPostExecute unboxes it.
	        return Boolean.valueOf(didChange);
	    }

	    @Override
	    protected final void onCancelled() {
	    }

	    @Override
	    protected final void onPostExecute(Object taskResult) {
	    	// onPostExecute runs on the main thread, which is why the adapter is touched here and
	    	// not in doInBackground.
	    	boolean didChange = ((Boolean) taskResult).booleanValue();
	        if (!isCancelled() && didChange && activity.recyclerView != null) {
	        	// update the display
			    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			    if (adapter != null) {
			        adapter.notifyDataSetChanged();
			    }
	        }
	    }
	}

    /**
     * The trackInfo* texts fill the track info dialog (id 2). They are written by showTrackInfo
     * and the info callbacks, saved in onSaveInstanceState and read back in onCreate, so the
     * dialog survives recreation.
     */
    String trackInfoArtist;
	String trackInfoAlbum;
    String trackInfoYear;
	String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the info dialog's text, read from the live view when state is saved and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track whose info the progress dialog (id 3) is fetching; null when no fetch is pending.
     * It is saved as a Parcelable so a fetch can restart after recreation.
     */
    AudioItem gettingTrackItem;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	View trackInfoView;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
    /**
     * Set when the activity retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
	/**
	 * Compared with an item URI by isNewHtml to decide whether live-stream info is fetched again;
	 * it is kept across recreation through the saved state.
	 */
	volatile String lastBad7Html;
    /**
     * True when the track resources must go through the playlist manager. It decides whether
     * onCreate loads, whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, by refreshList or by the service connection, whichever runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no auto-play track is pending, the first track is played once the list and the
     * service are both ready.
     */
    private boolean pendingRefresh;
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * -1 until onCreate fills it from AppDefaults.getAppNameId; share text passes it to
     * AppDefaults.getAppName.
     */
    int colorTheme = -1;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set when the playlist is
     * expandable and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingTask;
    /**
     * pendingItemId and pendingRequestCode hold a ringtone, notification or alarm request (codes
     * 1, 2, 3) and its track index while a permission dialog or the system settings screen is
     * open; -1 means none.
     */
    private int pendingItemId = -1;
    private int pendingRequestCode = -1;

    private static boolean ready = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker styleHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences in each onStart, so a changed preference is picked up when the
     * screen returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so quick taps on shuffle or repeat replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColorTheme, which onCreate runs before the controls are
     * shown.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindPending is true from a bindService call until onStop, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches that decide which context menu entries and which share action are offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Next visibility the blink runnable applies to the current time view.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether a new title may replace it, and it is saved across recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Service instances taken from the binders; they stay null until the connections report in, so
     * every use checks them first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    // broadcastManager is for getting messages/information within the app
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // create an object to control UI blinking
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current time view between visible and invisible. The blinker is started
     * when playback pauses, and resetBlink stops it and makes the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
	        @Override
	        public void run() {
	            if (currentTimeView != null) {
	                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	                blinkVisible = !blinkVisible;
	            }
	        }
	    });

    // connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Later steps test audioService for null before using it, so a binder whose reference
			// has gone leaves the screen without a player.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
            Audio540247.this.refreshPlayerState();
			// After reconnecting to a paused player that holds this playlist, the blink resumes so
			// the paused state stays visible.
			if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// sync the service playlist with this one
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
		        // Three cases follow. If the service holds this same list, the screen adopts the
		        // service's instance so the current index and state match. If the service holds a
		        // different, non-empty list, nothing is changed. If the service holds none or an
		        // empty one, it is given this screen's list.
		        if (servicePlaylist != null && servicePlaylist.size() != 0) {
		            if (playlist.isSameAs(servicePlaylist)) {
					    // Replacing the field with the service's object means later shuffle,
					    // repeat and index changes act on the list the player is using.
					    playlist = servicePlaylist;
				        audioService.startIndex = 0;
	                    audioService.setAutoResume(false);
					    // update the view with the playing one highlighted
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
						    ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
					    }
				    }
				} else {
		            // playlist has not been initialized, so playing from unsaved list
	                audioService.setPlaylist(playlist);
	                // Every setPlaylist call in this class is followed by startIndex = 0. Keep the
	                // pair together.
	                audioService.startIndex = 0;
		            audioService.setAutoResume(false);
				}
				// The auto-play track plays only if the player is stopped, or paused on another
				// playlist. For example, with autoPlayTrack 2 and the player paused on this list,
				// nothing plays, but autoPlayTrack is still reset to -1.
				if (autoPlayTrack >= 0) {
					// play the selected track, reset auto-play track
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
                    // no track was selected
                    playTrack(0);
                    pendingRefresh = false;
				}
			}
			// set the shuffle and repeat buttons according to playlist
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Connection to the download cache. Once connected, it points the cache service at the shared
     * cache file and asks it to merge and delete this screen's older cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
	        audioCacheService.requestMergeAndDelete("Audio540247_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheServiceBound is left set here; onStop unbinds and clears it.
			pendingTask = null;
		}
	};

    /**
     * Self-rescheduling tick that moves the seek bar every 1000 ms. It stops rescheduling as soon
     * as the player is no longer playing, and refreshPlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
       public void run() {
            if (audioService != null) {
            	if (seekBar != null) {
            		int position = audioService.getPosition();
            		// A position of -1 means the player has none yet. The bar is given -1, which
            		// ProgressBar clamps to 0, and the time shows 0:00.
            		if (position != -1) {
            			seekBar.setProgress(position);
    				    setCurrentTimeText(TimeFormatter.format(position));
            		} else {
            			seekBar.setProgress(position);
    				    setCurrentTimeText("0:00");
            		}
            		if (audioService.isPlaying()) {
            			seekBar.postDelayed(this, 1000);
            		}
            	}
            }
        }
    };

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * location the service maps that path to. It is static and takes the activity so the
     * background task can call it.
     */
    static boolean cachedFileExists(Audio540247 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    // hand the new playlist to the service, keeping its current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when either the service or newPlaylist is null. Playlist.prepare() runs
        // before any comparison.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds newPlaylist itself, index mapping is skipped, but
                // the playback state is still copied below.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, suppose the service's list is at index 3 and the player is on
                    // item X. If index 3 holds X, index 3 is copied. If not, X is looked up in the
                    // new list first by item and then by URI; finding it at 5 sets index 5. A
                    // result of -1 is not a valid index, so the new list keeps its own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // look for the current track in the new playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // keep same playback state
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Row tap: a negative position, such as RecyclerView.NO_POSITION, is ignored; any other
     * position plays that row at once.
     */
    @Override
    public final void onItemClick(int position) {
    	if (position < 0) {
            return;
        }
        playTrack(position);
		String eventName = getEventName();
		String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group id is the action that onContextItemSelected switches on. An invalid position adds no
     * entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track info entry (group 6) is added only when the row has an item; the header
            // falls back to a generic title otherwise.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony: hasPhoneService is false only when the device
        // reports PHONE_TYPE_NONE.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareTrackEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected boolean isParentReachable() {
        return styleHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission. If write access was granted, the saved ringtone request
		// resumes through the storage permission check; otherwise it is dropped.
		if (requestCode == 50) {
			if (Audio540247.this.canWriteSettings()) {
				// user has granted write system settings access;
                // resume original request
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					applyWithPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				// clear pending data
				pendingRequestCode = -1;
		        pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the service this playlist first, then starts it at the list's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
		        audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio540247.this, audioService.getClass());
				// pass the current track to the service
				playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				String eventName = getEventName();
				String screenName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop go to the service whatever it is playing, not only this playlist.
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio540247.this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio540247.this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
            // When the player is on this list, the service moves to the previous track. Otherwise
            // only the list's current index moves back and the highlight is redrawn, with nothing
            // played.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio540247.this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(Audio540247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
		} else if (id == R.id.next) {
		    boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio540247.this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(Audio540247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // Manual advance on the idle list; the chosen track plays only when the user
                    // presses play.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
		} else if (id == R.id.indicator_shuffle) {
            // Toggles between SHUFFLE and SEQUENTIAL, starting from the saved mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		} else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // check if one of the context menu or popup menu items were selected
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroupId = item.getGroupId();
        // The group id selects the action. Groups 1 to 4 and 6 come from onCreateItemContextMenu.
        // Any unknown group falls through to the superclass.
        switch (menuGroupId) {
            case 6: {
                // show track info
                if (playlist != null) {
                    // The item id carries the row position set in onCreateItemContextMenu.
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                        // gettingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // set ringtone
                if (ringtoneEnabled) {
                	// Setting a system sound needs write-settings access first. Without it the
                	// user is sent to the system screen, and onActivityResult resumes with the
                	// saved request. With it, applyWithPermission goes on to the storage
                	// permission.
                	if (canWriteSettings()) {
						applyWithPermission(1, menuItemId);
					} else {
						requestWriteSettingsPermission(1, menuItemId);
					}
                }
                break;
            }
            case 2: {
                // set notification sound
                if (notificationSoundEnabled) {
                	if (canWriteSettings()) {
						applyWithPermission(2, menuItemId);
					} else {
						requestWriteSettingsPermission(2, menuItemId);
					}
                }
                break;
            }
            case 3: {
                // set alarm sound
                if (alarmSoundEnabled) {
	                if (canWriteSettings()) {
						applyWithPermission(3, menuItemId);
					} else {
						requestWriteSettingsPermission(3, menuItemId);
					}
                }
                break;
            }
            case 4: {
                // share track link
            	Intent intent = null;
                if (shareTrackEnabled) {
                    if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(menuItemId);
	                    String link;
	                    if (audioItem != null) {
	                        // An item that yields no text, such as one with no title and no URI,
	                        // falls back to a line naming the app.
	                        link = getListeningText(audioItem);
	                    	if (link.length() == 0) {
	                    		link = getString(R.string.listening_to, AppDefaults.getAppName(Audio540247.this, colorTheme));
	                    	}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, link);
	                    } else {
	                        Toast.makeText(Audio540247.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                }
                    else {
                        Toast.makeText(Audio540247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
						// send the intent
						startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
            	// play and cache file
            	boolean isValid = false;
            	AudioItem audioItem = null;
                if (playlist != null) {
                	audioItem = playlist.getItem(menuItemId);
                	isValid = (audioItem != null);
                }
                if (isValid) {
                	isValid = (audioItem.isDownloadable());
                }
                if (isValid) {
                	isValid = !audioItem.type.isLiveStream();
                }
                if (isValid) {
	            	Intent downloadIntent = null;
	                // PendingIntents that differ only in extras count as the same intent, so each
	                // gets its own request code from RequestCodes.next(). This keeps the play and
	                // load PendingIntents apart from earlier ones.
	                int requestCode = RequestCodes.next();
	                Playlist audioFolder = playlist;
	                String title = audioItem.title;
	                Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, Audio540247.this, AudioService.class);
	                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", menuItemId);
	                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
	                if (audioFolder != null) { playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", audioFolder.id); }
	                // The manager prefix and load intent let the service find and reload this
	                // saved playlist when it starts playback after the download.
	                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540247_PlaylistManager.getPrefsName());
	                if (title != null && !title.isEmpty()) { playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title); }
	                // intent that lets the service load the saved playlist
	                Intent loadIntent = Audio540247_PlaylistManager.buildLoadIntent(Audio540247.this, "Audio540247_playlist.json");
	                PendingIntent loadPendingIntent = PendingIntent.getService(Audio540247.this, RequestCodes.next(), loadIntent, 0);
	                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
	                // create intent to start the audio service after cached
	                PendingIntent playPendingIntent = PendingIntent.getService(Audio540247.this, requestCode, playIntent, 0);
	                if (playPendingIntent != null) {
		                if (audioCacheService != null) {
		                    // use existing cache service if available
		                    audioCacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
		                } else {
		                    // start a new task to download the item
			                downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
				            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
				            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", playPendingIntent);
				            startService(downloadIntent);
		                }
	                	String eventName = getEventName();
	                    String screenName = getActivityTitleForAnalytics();
	                } else {
	                    Toast.makeText(Audio540247.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                }
	            }
                break;
            }
            case 12: {
            	// cache file
            	boolean isValid = false;
            	AudioItem audioItem = null;
                if (playlist != null) {
                	audioItem = playlist.getItem(menuItemId);
                	isValid = (audioItem != null);
                }
                if (isValid) {
                	isValid = (audioItem.isDownloadable());
                }
                if (isValid) {
                	isValid = !audioItem.type.isLiveStream();
                }
                if (isValid) {
	            	Intent downloadIntent = null;
	                if (audioCacheService != null) {
	                    // use existing cache service if available
	                    audioCacheService.downloadFile(audioItem.uri);
	                } else {
	                    // start a new task to download the item
	                    downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
		                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
		                startService(downloadIntent);
	                }
	            }
                break;
            }
            case 13: {
            	// cancel download cache file
                if (playlist != null && audioCacheService != null) {
                	AudioItem audioItem = playlist.getItem(menuItemId);
                	if (audioItem != null) {
	                    audioCacheService.cancelDownload(audioItem.uri);
                	}
                }
                break;
            }
            case 14:
            case 15: {
                // play
                playTrack(menuItemId);
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.startIndex = 0;
	                audioService.setAutoResume(false);
				    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio540247.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.startIndex = 0;
	                audioService.setAutoResume(false);
				    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio540247.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // reset
                if (audioService != null && playlist != null) {
                	boolean changed = false;
					// On the playing row, the player seeks to 0 and the stored progress is
					// cleared. On any other row only the stored progress is cleared, and only when
					// the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
	                    audioService.startIndex = 0;
		                audioService.setAutoResume(false);
                        audioService.seekTo(0);
		                if (audioCacheService != null) {
		                	audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
		                }
		                changed = true;
                	}
					else if (audioCacheService != null) {
	                	audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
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
            }
            case 19: {
            	// delete cached file
            	boolean isValid = false;
            	AudioItem audioItem = null;
                if (playlist != null) {
                	audioItem = playlist.getItem(menuItemId);
                	isValid = (audioItem != null);
                }
                if (isValid) {
	            	Intent deleteIntent = null;
	                if (audioCacheService != null) {
	                    // use existing cache service if available
	                    audioCacheService.deleteCached(audioItem.uri);
	                } else {
	                    // start a new task to delete the item
	                    deleteIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
		                startService(deleteIntent);
	                }
	            }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every recognised group reports the event as consumed, even when a check stopped the
        // action.
        return true;
    }

	/**
	 * Saves the request before checking storage permission so the asynchronous permission result
	 * can finish it. If the permission is missing, a rationale dialog or a direct request follows,
	 * and onRequestPermissionsResult completes the work using the request code as the permission
	 * code. If it is granted, codes 1, 2 and 3 map to ringtone, notification and alarm, and the
	 * pending data is cleared.
	 */
	private void applyWithPermission(int requestCode, int itemId) {
        // save pending data
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(Audio540247.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check if we should show rationale for requesting permission to write file
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
	                              new DialogInterface.OnClickListener() {
		                              @Override
		                              public void onClick(DialogInterface dialog, int which) {
			                              switch (which) {
				                              case DialogInterface.BUTTON_NEGATIVE:
				                              default: {
					                              pendingRequestCode = -1;
					                              pendingItemId = -1;
					                              break;
				                              }
				                              case DialogInterface.BUTTON_POSITIVE: {
					                              // request to write file
					                              ActivityCompat.requestPermissions(Audio540247.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
					                              // permission request callback gets results
					                              break;
				                              }
			                              }
		                              }
	                              },
                                  new DialogInterface.OnCancelListener() {
		                              @Override
		                              public void onCancel(DialogInterface dialog) {
			                              pendingRequestCode = -1;
			                              pendingItemId = -1;
		                              }
	                              }

                );

            } else {
                // no explanation required; request permission to write file
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                // permission request callback gets results
            }
            return;
        }
        // permission has been granted
	    switch (requestCode) {
		    case 1: {
			    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
			    break;
		    }
			case 2: {
				setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
		    case 3: {
			    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
			    break;
		    }
			default:
			    break;
		}
	    // clear pending data
	    pendingRequestCode = -1;
	    pendingItemId = -1;
    }

    /**
     * Builds the share text. For example, with title "T", artist "A", no album and year "Y", the
     * text is "T (A, Y)". A remote item appends " " and its URI. With no title, the URI alone is
     * used. A non-empty result goes through the listening_to format.
     */
    private String getListeningText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                // build title string based on what metadata is available
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // With only an album and a year, the text is "T (B, Y)"; with only a year, "T
                // (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    str = audioTitle;
                    str += " (";
                    if (hasArtist) {
                        str += trackArtist;
                        if (hasAlbum) {
                            str += ", ";
                            str += trackAlbum;
                        }
                        if (hasYear) {
                            str += ", ";
                            str += trackYear;
                        }
                    } else if (hasAlbum) {
                        str += trackAlbum;
                        if (hasYear) {
                            str += ", ";
                            str += trackYear;
                        }
                    } else {
                        if (hasYear) {
                            str += trackYear;
                        }
                    }
                    str += ")";
                } else {
                    str = audioTitle;
                }
                // Remote items add their URI so the shared text points to the stream; local or
                // asset items do not.
                if (audioItem.isRemote()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += audioItem.uri;
                }
            } else {
                // no audio title
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        // An empty result stays empty rather than going through the format, so callers can
        // substitute the app-name text.
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

	/**
	 * Asks the manager to load the saved playlist file, accepting it only if it is no older than
	 * maxAgeMs. 86400000 ms is 24 hours, and onCreate passes 0 while restoring track info. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.LOAD", null, this, Audio540247_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540247_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

    /** Forgets the finished info task, so a cancel of the progress dialog finds nothing to cancel. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** Forgets the item the info was asked for, so onSaveInstanceState no longer saves it. */
    void clearTrackInfoItem() {
        gettingTrackItem = null;
    }

    /** New track info opens at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Result path for live-stream info. It clears the pending fetch, then on the handler's thread
     * removes the progress dialog, builds the dialog texts and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        // show the track info dialog
        if (handler != null) {
	        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Audio540247.this.removeDialog(3);
                        String shoutcast;
                        // Both a null info and the shared empty StreamInfo mean there is nothing
                        // to show, and only the title appears.
                        if (info != null && info != StreamInfo.empty()) {
                            // show the stream info below the title
                            String crlf = System.getProperty("line.separator");
                            // For example, title "R" and song title "S" give "R", a blank line,
                            // then "S", using the platform line separator.
                            trackInfoTitle = info.getSongTitle().length() > 0
                                    ? audioItem.title + crlf + crlf + info.getSongTitle()
                                    : audioItem.title;
                            // A non-zero status counts as online. The listener counts and bitrate
                            // follow on separate lines in the same text block.
                            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcast += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            shoutcast += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                            shoutcast += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
                            shoutcast += crlf + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = audioItem.title;
                            shoutcast = "";
                        }
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        Audio540247.this.showDialog(2);
                        Audio540247.this.isNewHtml(audioItem.uri);
                    }
                }
            );
        }
    }

    /**
     * Shuffle on keeps the current icon tinted with the control color. Sequential and any other
     * mode reset the icon and tint it with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the list the player holds, then updates the
     * icon, saves it under PLAYLIST_MODE and shows the toast. Passing null or empty text skips the
     * toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // set shuffle in current playlist
        Playlist newPlaylist = playlist;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            // if shuffled, shuffle the items
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders this list at once; turning it off only changes the
                // mode and leaves the current order.
                newPlaylist.shuffle();
            }
        }
        // set shuffle on the playing playlist
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // if shuffled, re-shuffle the item order in playing playlist
                if (newPlaylist == null || !currentPlaylist.hasSameOrder(newPlaylist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        // update the indicator
        updateShuffleIndicator(shuffleMode);
        // store for later viewings of activity
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the getShuffleMode call that follows already
                // reads the new value.
                editor.commit();
            }
        }
        // show toast indicating new state
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with the control
     * color and OFF with the accent color, because the last setColorFilter call sets the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio540247.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the player first, then to this list, the icon and the REPEAT_MODE
     * preference that getRepeatMode reads back. A null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // set repeat mode on the current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // update the indicator
        updateRepeatIndicator(repeatMode);
        // store for later viewings of activity
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // show toast indicating new state
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Pause shows only when the
     * player is playing and holds this playlist; any other playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        // switch play/pause button accordingly
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // switch play/pause button accordingly
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBad7Html. While lastBad7Html is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String latestHtml) {
        return (latestHtml != null && !latestHtml.equals(Audio540247.this.lastBad7Html));
    }

    /**
     * Stores the request, explains why write-settings access is needed, and on OK opens the system
     * screen for this package with request code 50. Negative, any other button or a cancel drops
     * the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
            // save pending data
			pendingRequestCode = requestCode;
            pendingItemId = itemId;
            // we should show rationale for requesting permission to write system settings
            showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          pendingRequestCode = -1;
				                          pendingItemId = -1;
                                          break;
                                      }
                                      case DialogInterface.BUTTON_POSITIVE: {
					                      // request to write system settings
                                          Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          settingsIntent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                                          startActivityForResult(settingsIntent, 50);
                                          // permission request callback gets results
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
	                              pendingRequestCode = -1;
	                              pendingItemId = -1;
                              }
                          }

            );
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast gets the text and is shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio540247.this, "", Toast.LENGTH_SHORT);
            };
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            };
        }
    }

    // process the color theme chosen in the preference settings
    private void applyColorTheme(int baseColor) {
        // get the colors for the controls
        if (baseColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio540247.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(Audio540247.this, toolbarThemeResId));
                controlColor = baseColor;
            }
        } else {
            controlColor = baseColor;
        }
        accentColor = controlColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio540247.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(Audio540247.this, toolbarThemeResId), controlColor);
        }
        // set each control's color filter
        ImageView viewButton;
        viewButton = (ImageView) findViewById(R.id.play);
        if (viewButton != null) {
            viewButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        viewButton = (ImageView) findViewById(R.id.pause);
        if (viewButton != null) {
            viewButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView viewText;
        viewText = (TextView) findViewById(R.id.track_title);
        if (viewText != null) {
            viewText.setTextColor(controlColor);
        }
        viewText = (TextView) findViewById(R.id.time_current);
        if (viewText != null) {
            viewText.setTextColor(controlColor);
        }
        viewButton = (ImageView) findViewById(R.id.prev);
        if (viewButton != null) {
            viewButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        viewButton = (ImageView) findViewById(R.id.next);
        if (viewButton != null) {
            viewButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        viewButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (viewButton != null) {
            viewButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        viewButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (viewButton != null) {
            viewButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        viewText = (TextView) findViewById(R.id.time_total);
        if (viewText != null) {
            viewText.setTextColor(controlColor);
        }
    }

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and telephony present for the ringtone type. Each failure shows its
	 * own toast. Success hands the item, its folder and the type to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                Audio540247.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // only check if ringtone can be set if phone has service
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    Audio540247.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // start a service to download file if necessary, and then set the ringtone
                            Intent setRingtoneIntent = new Intent(Audio540247.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    // error: could not get selected item
                    Toast.makeText(
                            Audio540247.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                // error: No playlist
                Toast.makeText(
                        Audio540247.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            // unable to set audio item as a ringtone, alarm or notification sound
            Toast.makeText(
                    Audio540247.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
	}

    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Marks the track as current, then, if the adapter has an item at that index and a service is
     * known, hands over the playlist and starts playback there. With no service yet, only the
     * current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is the source of the item, so this needs refreshList to have created it;
        // with no adapter nothing plays.
        AudioItem trackItem = (adapter != null ? ((PlaylistAdapter)adapter).getItem(trackIndex) : null);
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio540247.this, audioService.getClass());
            // pass the selected track to the service
            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached view makes the next setTrackTitle look the view up again.
            trackTitleView = null; // force update of the view
            // A start after a disconnect also rebinds; when the service is bound, the controls are
            // refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                Audio540247.this.refreshPlayerState();
            }
        }
    }

    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Returns the display name for RingtoneManager's notification, ringtone or alarm types; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName
            (
                    int ringtoneType) {
        int descId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                descId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                descId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                descId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(descId);
    }

    private void setTrackTitle
            (
                    String title) {
        // The text is kept even when the view cannot be found, so it is saved and can be restored
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ask the playlist manager to expand the playlist
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540247_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio540247.this);
        builder.id = "Audio540247/playlist_35";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // store the playlist in the manager so it can be expanded
        Audio540247_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540247_track_files);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540247_track_titles);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540247_track_descriptions);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540247_track_types);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540247_playlist.json");
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later swaps the playlist into it, then restores the
     * saved scroll position. It then runs the one-time auto-play, but only once a service is
     * known.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
        	// construct a new adapter
            recyclerView.setAdapter(new PlaylistAdapter(Audio540247.this, Audio540247.this, Audio540247.this, playlist, R.layout.audio_list_row_audio540247));
        } else {
        	// update the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
        	if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
        	}
        };
    	// restore last position
    	restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
		        boolean currentIsSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Same rule as the service connection: play only when the player is stopped, or
				// paused on another list.
				if (audioService.isStopped() || (audioService.isPaused() && !currentIsSamePlaylist)) {
					// play the selected track, reset auto-play track
					playTrack(autoPlayTrack);
				}
				// The request is consumed even when the player was busy and nothing played.
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
		        boolean currentIsSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentIsSamePlaylist)) {
					// play the first track
					playTrack(0);
				}
			} else {
				// no action needed
				return;
			}
			// Reached only after one of the two branches ran; the else branch returns first and
			// leaves pendingRefresh unchanged.
			pendingRefresh = false;
		}
	}

    /**
     * Named preferences file that holds the shuffle and repeat modes. The list position is kept
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences sharedPrefs;
        sharedPrefs = this.getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
        return sharedPrefs;
    }

	/**
	 * loadRepeatPref returns OFF when no mode has been saved, so the playlist and service
	 * fallbacks apply only if no preferences object is returned. For example, with nothing saved,
	 * this returns OFF even if the playlist is set to ALL_TRACKS.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// get the playlist repeat mode
		Playlist.RepeatMode repeatMode = loadRepeatPref();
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
		// get the playlist shuffle mode
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatPref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(repeatPref);
        };
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modePref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // With nothing saved this yields SEQUENTIAL, so getShuffleMode reaches its fallbacks
            // only without a preferences object.
            shuffleMode = Playlist.ShuffleMode.valueOf(modePref);
        };
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
	            layoutManager.scrollToPosition(index);
	        }
        };
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // If no row is fully visible, NO_POSITION becomes 0, so the list returns to the top.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        };
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                if (playlist != null) {
                    // The player state and current track are stored beside the scroll index.
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                };
                ed.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is known and it holds a playlist that isSameAs reports as equal
        // to this screen's.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M the permission is granted at install, so the check applies only from M
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio540247.this);
		}
		return canWrite;
	}

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so the ringtone entry is
        // offered.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        boolean isStorageAvailable;
        String sdcardStatus = Environment.getExternalStorageState();
        isStorageAvailable = Environment.MEDIA_MOUNTED.equals(sdcardStatus);
        if (isStorageAvailable) {
            isMounted = true;
        }
        return isMounted;
    }

	/**
	 * If the menu item does not exist yet, the request is stored in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		// Show the progress spinner in ActionBar
	    startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	void stopRefreshSpinner() {
		// Cancel the progress spinner on the actionbar, if present
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also drops a deferred request, so a menu created later does not start a finished
		// spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons up to date. It looks up the seek bar again on
	 * every call, since onStop clears the field. If the player is not on this list, everything is
	 * reset to the idle state.
	 */
	private void refreshPlayerState() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
		    if (audioService != null && isPlayingThisPlaylist()) {
            	seekBar.setEnabled(true);
	    		if (audioService.hasTrack()) {
	    			seekBar.setMax(audioService.getDuration());
	                // Keeps an error or other status text; the title is replaced only when no text
	                // is known or the no_track string is shown.
	                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }
	                int position = audioService.getPosition();
	                String currentTime = "0:00";
	                // A position of -1 means the player has none, so the time shows 0:00 with the
	                // bar at the start.
	                if (position != -1) {
	                    seekBar.setProgress(position);
	                    currentTime = TimeFormatter.format(position);
	                } else {
	                    seekBar.setProgress(0);
	                }
	                setCurrentTimeText(currentTime);
	                int duration = audioService.getDuration();
	                String totalTime = "0:00";
	                if (duration != -1) {
	                    totalTime = TimeFormatter.format(duration);
	                }
	                setTotalTimeText(totalTime);
	                if (audioService.isPlaying()) {
	                	// The first progress tick comes one second later, after which
	                	// progressUpdater keeps itself going while playing.
	                	seekBar.postDelayed(progressUpdater, 1000);
	                }
	    		} else {
	                seekBar.setProgress(0);
	    		}
	            seekBar.setOnSeekBarChangeListener(
	                new SeekBar.OnSeekBarChangeListener() {
	                    @Override
	                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
	                        // Only drags by the user seek; progress set in code also fires this
	                        // listener but is ignored. A drag while another list plays updates
	                        // only the time text.
	                        if (fromUser && audioService != null) {
	                        	if (isPlayingThisPlaylist()) {
	                                audioService.seekTo(position);
	                        	}
	                            setCurrentTimeText(TimeFormatter.format(position));
	                        }
	                    }
	                    @Override
	                    public void onStartTrackingTouch(SeekBar seekBar) {
	                    }
	                    @Override
	                    public void onStopTrackingTouch(SeekBar seekBar) {
	                    }
	                }
	            );
	            updatePlayPauseButtons(audioService.isPlaying());
		    } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // notify the list adapter of changes, in case the currently playing track changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
	                adapter.notifyDataSetChanged();
                }
	       }
		}
	}

    /**
     * Stores this playlist in the manager's static holder and asks it to write the playlist file;
     * the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // pass existing playlist to manager
    	Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.action.SAVE", null, Audio540247.this, Audio540247_PlaylistManager.class);
  	    intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540247_playlist.json");
        // store the playlist in the manager so it can be saved
        Audio540247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time view visible, so a stop never leaves it hidden
     * mid-blink.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the screen, restores dialog and status state after recreation, and picks where the
     * playlist comes from. Fresh launches read the AutoPlayTrack extra. Expandable playlists are
     * loaded through the manager, unless it is already busy; other playlists are built directly
     * from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540247_activity_title);
        // inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it with
            // the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the list its size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorTheme == -1) {
            colorTheme = AppDefaults.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                // A pending fetch also counts as restoring track info, so the saved playlist is
                // then loaded with a max age of 0.
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only a fresh start reads the auto-play extra; recreation after rotation does not
            // play the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // If the manager is already loading or expanding, no second request is sent; the result
        // arrives through the receiver registered in onStart.
        if (!Audio540247_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio540247_track_types, R.array.Audio540247_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // accept a saved playlist up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540247/playlist_35";
                // Non-expandable tracks are built straight from the files, titles, descriptions
                // and types arrays, with no manager round trip.
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio540247_track_files,
                        R.array.Audio540247_track_titles, R.array.Audio540247_track_descriptions,
                        R.array.Audio540247_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio540247_track_types, R.array.Audio540247_track_files);
            }
            // Shows the spinner again when an expansion is still running after recreation.
            if (Audio540247_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
        		LayoutInflater inflater = LayoutInflater.from(Audio540247.this);
        		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	            dialog = new android.support.v7.app.AlertDialog.Builder(Audio540247.this)
	                .setCancelable(true)
	                .setView(trackInfoView)
	                .setPositiveButton(R.string.ok,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	// Clearing the flag keeps the dialog from being reopened after
	                        	// recreation.
	                        	showingTrackInfo = false;
	                        }
	                    }
	                )
	                .setOnCancelListener(
	                    new DialogInterface.OnCancelListener() {
	                        @Override
	                        public void onCancel(DialogInterface dialog) {
	                        	showingTrackInfo = false;
	                        }
	                    }
	                )
	                .create();
                break;
            }
            case 3: {
        		ProgressDialog infoDialog;
        		infoDialog = new ProgressDialog(Audio540247.this);
        		infoDialog.setMessage(getString(R.string.getting_track_info));
        		infoDialog.setIndeterminate(true);
        		infoDialog.setOnCancelListener(
    		        new DialogInterface.OnCancelListener() {
    		            @Override
						public void onCancel(DialogInterface dialog) {
    					    // Cancelling the progress dialog stops the running fetch and forgets
    					    // the item, so onSaveInstanceState will not restart it.
    					    if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                        	    gettingTrackItem = null;
                                Audio540247.this.removeDialog(3);
                            }
    		            }
        		    }
        		);
        		dialog = infoDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is shown as an action when enabled and removed otherwise. Refresh stays only when the
     * playlist needs refreshing, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
	            startRefreshSpinner();
            }
        } else {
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

    @Override
    public void onDestroy() {
		// Stops a pending info fetch so its result is not delivered to a destroyed screen.
		if (trackInfoTask != null) {
		    trackInfoTask.cancel(true);
		    trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
        super.onDestroy();
    }

    /**
     * Handles refresh, repeat, shuffle, go to current track, stop and share. Any item left with
     * handled false, including the two shuffle items after they change the mode, is also passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // save the current list position
                saveListPosition();
                // expand the playlist again
                expandPlaylist();
                // log Analytics event
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
	            // Repeat items need a playlist; without one the item is left to the superclass.
	            if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.OFF, null);
	                handled = true;
	            } else {
	                handled = false;
	            }
	            break;
            }
            case R.id.repeat_mode_all: {
	            if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	                handled = true;
	            } else {
	                handled = false;
	            }
	            break;
            }
            case R.id.repeat_mode_single: {
	            if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	                handled = true;
	            } else {
	                handled = false;
	            }
	            break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
	            break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
	            break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio540247.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio540247.this, audioService.getClass());
                    startService(stopIntent);
                };
                handled = true;
                break;
            }
            case R.id.share: {
                String link = "";
                // A player holding a track takes priority, even when it plays another screen's
                // list. Its now-playing text is used unless it is the no_track string, and a
                // remote item adds its URI.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0) {
                            // check if it is the "No track" string
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                link = getString(R.string.listening_to, nowPlayingText);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (link.length() > 0) {
                            link += " ";
                        }
                        link += audioItem.uri;
                    }
                } else {
                    // With no track in the player, the share text comes from this list's current
                    // item, if one is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        link = getListeningText(audioItem);
                    }
                }
                // default text when nothing is playing
                if (link.length() == 0) {
                    link = getString(R.string.listening_to, AppDefaults.getAppName(Audio540247.this, colorTheme));
                }
                // send the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        };
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // save the position of the list
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section from the trackInfo* fields, hiding a section's heading, line and
     * text when its value is empty. Dialog 3 starts the fetch for gettingTrackItem. Live streams
     * use StreamInfoTask when isNewHtml allows, assets use AssetInfoTask on the opened file, and
     * other items use RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
	    	case 2: {
	    		if (showingTrackInfo && trackInfoView != null) {
	    			String trackTitleText;
	    			TextView infoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    			if (infoTitleView != null) {
	    				// An empty or missing title shows the no-title string instead.
	    				trackTitleText = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
	    				infoTitleView.setText(trackTitleText);
					}
	    			String trackArtistText;
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparatorLineView = trackInfoView.findViewById(R.id.artist_line);
	    			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						// hide the heading, the separator line, and the artist text
						if (artistHeadingView != null) { artistHeadingView.setVisibility(View.GONE); }
						if (artistSeparatorLineView != null) { artistSeparatorLineView.setVisibility(View.GONE); }
		    			if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					} else {
						// show the heading, the separator line, and the artist text
						if (artistHeadingView != null) { artistHeadingView.setVisibility(View.VISIBLE); }
						if (artistSeparatorLineView != null) { artistSeparatorLineView.setVisibility(View.VISIBLE); }
		    			if (artistTextView != null) {
		    				trackArtistText = trackInfoArtist;
		    				artistTextView.setText(trackArtistText);
		    				artistTextView.setVisibility(View.VISIBLE);
						}
					}
	    			String trackAlbumText;
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumSeparatorLineView = trackInfoView.findViewById(R.id.album_line);
	    			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						// hide the heading, the separator line, and the album text
						if (albumHeadingView != null) { albumHeadingView.setVisibility(View.GONE); }
						if (albumSeparatorLineView != null) { albumSeparatorLineView.setVisibility(View.GONE); }
		    			if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					} else {
						// show the heading, the separator line, and the album text
						if (albumHeadingView != null) { albumHeadingView.setVisibility(View.VISIBLE); }
						if (albumSeparatorLineView != null) { albumSeparatorLineView.setVisibility(View.VISIBLE); }
		    			if (albumTextView != null) {
		    				trackAlbumText = trackInfoAlbum;
		    				albumTextView.setText(trackAlbumText);
		    				albumTextView.setVisibility(View.VISIBLE);
						}
					}
	    			String trackYearText;
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearSeparatorLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						// hide the heading, the separator line, and the year text
						if (yearHeadingView != null) { yearHeadingView.setVisibility(View.GONE); }
						if (yearSeparatorLineView != null) { yearSeparatorLineView.setVisibility(View.GONE); }
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					} else {
						// show the heading, the separator line, and the year text
						if (yearHeadingView != null) { yearHeadingView.setVisibility(View.VISIBLE); }
						if (yearSeparatorLineView != null) { yearSeparatorLineView.setVisibility(View.VISIBLE); }
						if (yearTextView != null) {
							trackYearText = trackInfoYear;
							yearTextView.setText(trackYearText);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
	    			String shoutcastText;
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparatorLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						// hide the heading, the separator line, and the shoutcast text
						if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.GONE); }
						if (shoutcastSeparatorLineView != null) { shoutcastSeparatorLineView.setVisibility(View.GONE); }
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					} else {
						// show the heading, the separator line, and the shoutcast text
						if (shoutcastHeadingView != null) { shoutcastHeadingView.setVisibility(View.VISIBLE); }
						if (shoutcastSeparatorLineView != null) { shoutcastSeparatorLineView.setVisibility(View.VISIBLE); }
						if (shoutcastTextView != null) {
							shoutcastText = trackInfoShoutcast;
							shoutcastTextView.setText(shoutcastText);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
	    			String descriptionText;
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionSeparatorLineView = trackInfoView.findViewById(R.id.description_line);
	    			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						// hide the heading, the separator line, and the description text
						if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.GONE); }
						if (descriptionSeparatorLineView != null) { descriptionSeparatorLineView.setVisibility(View.GONE); }
		    			if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					} else {
						// show the heading, the separator line, and the description text
						if (descriptionHeadingView != null) { descriptionHeadingView.setVisibility(View.VISIBLE); }
						if (descriptionSeparatorLineView != null) { descriptionSeparatorLineView.setVisibility(View.VISIBLE); }
		    			if (descriptionTextView != null) {
		    				descriptionText = trackInfoDescription;
		    				descriptionTextView.setText(descriptionText);
		    				descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the text has been laid
								// out; scrolling earlier would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
								    @Override
								    public void run() {
								    	scrollView.scrollTo(0, Audio540247.this.trackInfoScrollY);
								    }
								});
							}
						}
					}
	    		}
	    		break;
	    	}
	        case 3: {
	            // track audio item data
	            final AudioItem audioItem = gettingTrackItem;
	            if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
	            		// get any new stream info
	                    if (isNewHtml(audioItem.uri)) {
							gettingTrackItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new ListenerAdapter(this, audioItem));
		                    trackInfoTask = streamTask;
		                    streamTask.execute(new String[]{ audioItem.uri });
	                    } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
						}
                    } else {
						gettingTrackItem = audioItem;
                        TrackInfoListener trackInfoCallback = new TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                            	String itemPath = audioItem.uri;
                            	// The asset path is built from the playlist folder and the item
                            	// URI, as the comment below describes.
                            	String deviceFolder = (playlist != null ? playlist.folder : null);
                            	// For example, folder "a" and URI "b.mp3" give "a/b.mp3". A null
                            	// or empty folder, or a playlist not yet loaded, uses the URI
                            	// alone.
                            	String finalPath = ((deviceFolder == null || "".equals(deviceFolder))? itemPath : deviceFolder + "/" + itemPath);
	                            assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(finalPath) });
                            } catch (IOException e) {
		                        e.printStackTrace();
		                        // assign to null since we're not running it
		                        trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
			                        handler.post(new TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{ audioItem.uri });
                        }
                    }
	            } else {
	                // With no item to fetch, the progress dialog is removed and an error toast
	                // shown.
	                if (handler != null) {
		                handler.post(new TrackInfoErrorRunnable(this));
	                }
	            }
	            // do not remove dialog here, remove it when task is completed
	            break;
	        }
        	default: {
	            break;
	        }
	    }
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the saved modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// set the checked state of the shuffle and repeat menu items
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkItem != null) {
                    checkItem.setChecked(true);
                };
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem checkItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // OFF and any mode not listed tick the "off" item.
                    case OFF: default: {
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ALL_TRACKS: {
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    case ONE_TRACK: {
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                }
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the storage permission requests from applyWithPermission. A
     * grant applies the saved track as ringtone, notification or alarm. The pending data is
     * cleared afterwards for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
		// clear pending data
		pendingRequestCode = -1;
		pendingItemId = -1;
    }

    /**
     * When the screen comes back, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED starts a fresh expansion, and SAVED reloads the file if it is at most a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // update playlist if needed
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus plStatus = Audio540247_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                // re-expand the same playlist from scratch
                expandPlaylist();
                return;
            }
            if (plStatus == PlaylistStatus.SAVED) {
                // reload the saved playlist
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked so the rest of the activity can tell a configuration change from a plain stop;
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live dialog
     * view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // save instance variables that are based on Android SDK types
        if (gettingTrackItem != null) {
        	// The pending item is saved only while a fetch is pending; onCreate treats its
        	// presence as a sign that track info is being restored.
        	savedState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBad7Html);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
        	    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // use preference value in case it has changed
        playerType = PodcastPreferences.getPlayerType(Audio540247.this);
        // Binds with the START action and BIND_AUTO_CREATE. onServiceConnected then syncs
        // playlists and runs any auto-play.
        if (!serviceBound && !bindPending) {
        	bindPending = true;
            Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, Audio540247.this, AudioService.class);
	        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        AudioServiceReceiver serviceReceiver = audioServiceReceiver;
        // register to receive messages sent to this activity
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            audioServiceReceiver = serviceReceiver;
	        if (audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(serviceReceiver, intentFilter);
	        }
        };
	    SetRingtoneReceiver ringtoneReceiver = setRingtoneReceiver;
        if (ringtoneReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
		    intentFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    setRingtoneReceiver = ringtoneReceiver;
		    if (setRingtoneReceiver != null) {
			    broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		    }
	    };
	    PlaylistManagerReceiver playlistReceiver = playlistManagerReceiver;
	    // register to receive messages about get/save playlist
	    if (playlistReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540247.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    playlistManagerReceiver = playlistReceiver;
		    if (playlistManagerReceiver != null) {
			    broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		    }
	    };
	    // Brings the controls up to date right away, before the service connection reports back.
	    refreshPlayerState();
    }

    /**
     * Undoes onStart: unbinds both services, saves an expandable playlist if the manager is idle,
     * cancels the cache pass, unregisters the receivers, forgets cached views and stops the
     * spinner and blink.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Saving is skipped while the manager is still saving or expanding, since it will write
        // the file itself.
        if (playlistIsExpandable && !Audio540247_PlaylistManager.isSavingOrExpanding(this)) {
            // save pending playlist to internal storage
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind audio service
        if (serviceBound || bindPending) {
            // Unbinds when bound or binding. bindPending is reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        };
        // stop listening for messages
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
		// stop listening for messages
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
	    // stop listening for messages
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again on next use, because the view tree may be rebuilt before
        // the screen returns.
        trackTitleView = null;
        seekBar = null;
		// Cancel the progress spinner on the actionbar, if present
		stopRefreshSpinner();
		resetBlink();
    }

    /**
     * The swatch color, when not -1, becomes the controls bar background. The title text color is
     * then passed to applyColorTheme as the base control color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.swatchColor);
            };
        }
        applyColorTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the result of the asset or remote info task. It fills the artist, album and year
     * fields from the result, or blanks them when the result is null, and then replaces the
     * progress dialog with the info dialog.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio540247 audio;
        final AudioItem item;

        TrackInfoCallback(final Audio540247 audio, final AudioItem item) {
            this.audio = audio;
            this.item =  item;
        }

        @Override
        final public void onTrackInfo(final TrackInfo result) {
            // dialog 3: fetching track info, dialog 2: track info
            audio.removeDialog(3);
            // The fetch is finished, so the spinner is stopped and the pending item cleared before
            // the dialog opens.
            audio.stopRefreshSpinner();
            audio.trackInfoTitle = item.title;
            if(result != null) {
                audio.trackInfoArtist = result.artist;
                audio.trackInfoAlbum = result.album;
                audio.trackInfoYear = result.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.clearTrackInfoItem();
            audio.showDialog(2);
        }
    }

    /**
     * Used when the asset file cannot be opened. It opens the info dialog with only the title and
     * description, after removing the progress dialog.
     */
    static final class TrackInfoRunnable implements Runnable {
        final Audio540247 audio;
        final AudioItem item;

        TrackInfoRunnable(final Audio540247 audio, final AudioItem item) {
            this.audio = audio;
            this.item =  item;
        }

        @Override
        final public void run() {
            // dialog 3: fetching track info, dialog 2: track info
            audio.removeDialog(3);
            audio.stopRefreshSpinner();
            audio.clearTrackInfoItem();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Used when the progress dialog has no item to fetch: it closes the progress dialog and
     * reports that no track info is available.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio540247 audio;

        TrackInfoErrorRunnable(final Audio540247 audio) {
            this.audio = audio;
        }

        @Override
        final public void run() {
            // dialog 3: fetching track info
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
