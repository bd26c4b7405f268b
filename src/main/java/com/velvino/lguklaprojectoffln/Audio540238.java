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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the six transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so the adapter reports plain positions and this class maps them to
 * playlist actions.
 */
public class Audio540238 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Codes for context menu actions
	private static final int ACTIONGROUP_RINGTONE = 1;
	private static final int ACTIONGROUP_NOTIFICATION = 2;
	private static final int ACTIONGROUP_ALARM = 3;
	private static final int ACTIONGROUP_SHARE = 4;
	private static final int ACTIONGROUP_TRACK_INFO = 6;

	/**
	 * onContextItemSelected matches these codes against the item's group id in the same switch as
	 * the ACTIONGROUP values, so the two sets must stay distinct; 11 to 19 sit clear of 1 to 6.
	 * The items this class adds use only the ACTIONGROUP groups.
	 */
	private static final int CONTEXT_MENU_CACHE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_ALT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_UNCACHE = 19;

	/**
	 * The progress dialog is shown first, and its onPrepareDialog starts the metadata task;
	 * showTrackInfo later swaps it for DIALOG_TRACK_INFO. Dialog ids are kept apart from menu
	 * group ids, so sharing the value 2 with a group does not matter.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Maximum age of a saved playlist, one day
	private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

	// Handle default name title changes
	int defaultNameId = -1; // -1 = uninitialized value

	// Request type codes, also used as request codes when asking for permissions
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	// Request code for start activity
	private static final int REQUEST_MODIFY_SETTINGS = 50;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable returns its
	 * answer for this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Together these carry a sound request across the asynchronous write-settings screen and the
	 * permission dialog. The type doubles as the permission request code, and the index is the
	 * playlist position. Every refusal, cancel and completion path resets both to -1, and
	 * onActivityResult resumes a request only when both are set.
	 */
	private int pendingRequestType = -1;   // -1 = nothing pending
	private int pendingTrackIndex = -1;    // -1 = nothing pending

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * showToast creates this lazily and then reuses it, so a new message replaces the text of the
	 * toast already on screen instead of queuing a second toast.
	 */
	private Toast toast = null;

	/**
	 * Last toolbar swatch color reported by onToolbarSwatchReady; reports of -1 leave it
	 * unchanged.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play, pause, prev and next buttons and for the title and time text.
	 * applyThemeColors overwrites it from the toolbar theme or a swatch, and the mode icons use it
	 * to mark an active mode.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons when their mode is inactive; applyThemeColors derives
	 * it from primaryColor through ThemeUtils.getSecondaryColor.
	 */
	private int accentColor = -536870913;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. bindRequested covers the
	 * gap after bindService returns and before the connection arrives, so onStart does not bind
	 * twice and onStop still unbinds a pending bind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These switches are checked when the context menu is built and again when an action arrives.
	 * The ringtone entry also needs hasTelephony before it is added to the menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the share item is pinned to the action bar with an icon; when false, it is
	 * removed from the options menu.
	 */
	private boolean shareAsAction = true;

	/**
	 * View lookups are cached lazily. onStop clears titleView and seekBar, and playTrack clears
	 * titleView, so the next setTrackTitle or updatePlayerUi finds them again with findViewById.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	/**
	 * Refresh item of the options menu, kept only while needRefreshAction is true;
	 * showRefreshAction and hideRefreshAction expand and collapse its action view to show that
	 * expansion is in progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy; code checks it for null,
	 * directly or through isPlayingThisPlaylist, before calling the service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from the cache binder. While it is null, the download, delete and cache actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService, so it is already true once the bind is accepted, before the
	 * connection arrives; onStop unbinds on that basis.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Last text given to setTrackTitle, recorded even when no title view exists yet. It is saved
	 * across recreation and compared with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Flip-flop read by titleBlinker: each tick shows the current time when it is true, hides it
	 * when false, then inverts it.
	 */
	private boolean titleBlinkOn = false;

	private Playlist playlist;

	protected LinearLayoutManager layoutManager;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Metadata task started by onPrepareDialog for the progress dialog; while it is non-null, the
	 * progress dialog's cancel listener cancels it and clears the request.
	 */
	TrackInfoTask infoTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheRequest cacheSession;

	// Track info dialog contents
	private View trackInfoView;
	/**
	 * Filled by setTrackInfo, rendered by onPrepareDialog for DIALOG_TRACK_INFO and saved in
	 * onSaveInstanceState, so the dialog shows the same text after recreation; trackInfoScrollY is
	 * the description's scroll offset in pixels.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null marks a request in flight. It is saved as a
	 * parcelable, and when restored it makes onCreate pass a zero max age to loadPlaylist.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track info dialog is up; its OK button and its cancel both reset it.
	 */
	boolean showingTrackInfo;

	// URL of the last stream whose station info could not be used
	volatile String lastBadHtml;

	/**
	 * Asks for track 0 to play once both the playlist and the service are ready; refreshList and
	 * onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
	 * refresh indicator once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item. onCreate sets it true only for an
	 * expandable playlist, and it is restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays. It chooses between going
	 * through the playlist manager and building the list directly, and it gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. refreshList or onServiceConnected plays it at most once and then resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Created on the thread that constructs the activity, so runnables posted by the info
	 * listeners and fallbacks run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;   // 0..3, -1 = uninitialized

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped here rather than
	 * passed on to playTrack and playlist.setCurrentIndex.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		// Start playing item at clicked position
		playTrack(position);

		// Analytics event name and activity title
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item uses the action as its group id and the playlist position as its item id,
	 * and onContextItemSelected reads both back. An invalid position gives an empty menu; a null
	 * item still gets the sound and share entries but no track info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Add items to the context menu
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(ACTIONGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(ACTIONGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(ACTIONGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(ACTIONGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(ACTIONGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540238_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsThenSet. The grant is checked again through canWriteSettings rather than
	 * taken from resultCode. If it is granted, the stored request continues with the storage
	 * permission step; otherwise the request is dropped. super sees every result afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MODIFY_SETTINGS) {
			if (canWriteSettings()) {
				// Permission to modify settings was granted
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					// Check whether permission to access external storage is granted
					setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Permission to modify settings was not granted
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Hands this screen's playlist to the service and sends a PLAY intent starting at the
		// playlist's current index, or at 0 when there is no playlist; PLAYER_TYPE is sent as 0.
		if (id == R.id.play) {
			if (audioService != null) {
				// Select the playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Start playing the playlist
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				startService(intent);
				// Analytics event name and activity title
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, the service moves to the previous track
			// itself. Otherwise only the local selection moves, and the list is redrawn to show
			// the new current row. The next button mirrors this with a MANUAL advance.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
			// SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Rotate mode to the next
			Playlist.RepeatMode mode = getRepeatMode();
			// For example, OFF goes to ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
			// shows its own toast.
			switch (mode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu. An id of -1 is not one
		// of ours and goes to the default handling.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
			// picks up pendingItem and starts the fetch.
			case ACTIONGROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// On Android 6.0 and later without WRITE_SETTINGS, the user is first sent to the
			// system settings screen, and the request resumes in onActivityResult. The
			// notification and alarm cases follow the same two paths.
			case ACTIONGROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsThenSet(REQUEST_RINGTONE, position);
					}
				}
				break;
			case ACTIONGROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_NOTIFICATION, position);
					} else {
						requestWriteSettingsThenSet(REQUEST_NOTIFICATION, position);
					}
				}
				break;
			case ACTIONGROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_ALARM, position);
					} else {
						requestWriteSettingsThenSet(REQUEST_ALARM, position);
					}
				}
				break;
			// The share text is built from the item's metadata. An empty result, from an item with
			// neither title nor uri, falls back to listening_to with the app name.
			case ACTIONGROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String playingText = buildNowPlayingText(audioItem);
							if (playingText.length() == 0) {
								// Couldn't construct song title
								playingText = getString(R.string.listening_to,
										AppDefaults.getAppName(this, defaultNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);
						} else {
							// Couldn't get selected item
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						// Couldn't get playlist
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_ALT:
				playTrack(position);
				// Analytics event name and activity title
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds this same playlist and the chosen row
			// is its current track; other rows are ignored. setAutoResume(false) is applied before
			// the intent goes out.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// Select the item and pause playback
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// Select the item and stop playback
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the row the service is on, playback seeks to 0 and the cached progress is
			// cleared. For any other row, only the cached progress is cleared, which needs a bound
			// cache service. The list is redrawn only if something was reset.
			case CONTEXT_MENU_RESET:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						// Select the item and reset its progress
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						// Update adapter
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Live streams and non-downloadable items are skipped. A PLAY intent for this
			// position, with the playlist id, manager prefix and title, is wrapped in a
			// PendingIntent. RequestCodes.next() gives each PendingIntent its own request code;
			// otherwise PendingIntents whose intents differ only in extras would be treated as the
			// same one.
			case CONTEXT_MENU_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Start playing the track when it has downloaded
						int requestCode = RequestCodes.next();
						Playlist myPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
						if (myPlaylist != null) {
							playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
									myPlaylist.id);
						}
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
								Audio540238_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", itemTitle);
						}
						// A second PendingIntent, with its own request code, wraps the manager's
						// LOAD intent for the playlist file and travels as an extra inside the
						// play intent.
						Intent playlistIntent = Audio540238_PlaylistManager.createLoadIntent(this,
								"Audio540238_playlist.json");
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
						// Create the pending intent for this request
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// When the cache service is bound, the request goes through the
							// service object. When it is not, AudioCacheService is started with a
							// DOWNLOAD intent that carries the uri, AUTOPLAY true and the pending
							// play intent.
							if (cacheService != null) {
								// Pass pending intent to service
								cacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								// Start service, passing the pending intent
								Intent svcIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
								svcIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
								svcIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(svcIntent);
							}
							// Analytics event name and activity title
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							// Couldn't start the audio service
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same checks as the cache case but without auto-play; the unbound path sends AUTOPLAY
			// false.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent svcIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
							svcIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
							startService(svcIntent);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; this action has no intent path.
			case CONTEXT_MENU_CANCEL:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Deletes the cached copy, either through the bound service or with a DELETE intent.
			case CONTEXT_MENU_UNCACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent svcIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
							startService(svcIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the selection as consumed, even when its checks skipped the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers all three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio540238_activity_title);

		// Inflate and complete music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated from a ViewStub. NO_ID keeps the ids defined inside
		// music_controls, and a failed inflation hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// updatePlayPauseButtons may already have cached the play button, so it is looked up only
		// when missing.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that changes to its items never change its own size,
		// so the frequent notifyDataSetChanged calls do not trigger a relayout of the parent.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once, with -1 as the unset marker; the id supplies the app name for the share
		// fallback text.
		if (defaultNameId == -1) {
			defaultNameId = AppDefaults.getAppNameId(this);
		}

		boolean showInfo;

		// Set initial values of state variables
		if (savedInstanceState != null) {
			// Restore track info dialog
			showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The dialog counts as open if it was showing, or if a fetch was in flight when the
			// state was saved.
			showingTrackInfo = showInfo;
			// The key must match the one onSaveInstanceState writes, spelled exactly the same.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Status text
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is pushed to the view right away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Start progress indicator on refresh button when ready
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Need refresh action
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// Playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showInfo = false;
		}

		// Get arguments passed to this activity
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreation after a rotation does not
		// replay the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// 1) Is the playlist loading?
		if (!Audio540238_PlaylistManager.isLoading(this)) {
			// 2) No, check if playlist resources are valid
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio540238_track_types, R.array.Audio540238_track_files);
			if (playlistExpandable) {
				// 3) The list is expandable, load it
				needRefreshAction = true;
				// Normally passes the one-day limit, 86400000 ms. When the track info dialog is
				// open or being fetched, either restored flag makes it pass 0 instead.
				loadPlaylist(!showingTrackInfo && !showInfo ? DEFAULT_PLAYLIST_MAX_AGE : 0L);
			} else {
				// 4) No, load from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Built directly from four parallel resource arrays with the stored shuffle and
				// repeat modes, using the same id that expandPlaylist gives its list.
				builder.id = "Audio540238/playlist_29";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio540238_track_files,
						R.array.Audio540238_track_titles,
						R.array.Audio540238_track_descriptions,
						R.array.Audio540238_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				// audioService is still null at this point, so refreshList leaves the auto-play
				// flags for onServiceConnected.
				refreshList();
			}
		} else {
			// A fresh start recomputes the flags from the resources, while a restore keeps the
			// saved ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio540238_track_types, R.array.Audio540238_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show progress if playlist is expanding
			if (Audio540238_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set stream as default sound stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the rotation of the default display, if one is available.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the tint from the toolbar theme; onToolbarSwatchReady
		// tints again later with the swatch's text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept because onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			// An indeterminate spinner. Cancelling it cancels the running task, forgets the
			// pending item and removes the dialog, so the next request gets a fresh instance; with
			// no task set, cancelling leaves these fields alone.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Replace share option in overflow menu with a share action in the action bar
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show the refresh action only when the playlist needs it
		if (needRefreshAction) {
			// The item is kept so later progress calls can reach it, and a start requested before
			// the menu existed is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			// Non-expandable playlists have nothing to refresh; clearing refreshMenuItem makes
			// showRefreshAction only set its flag.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled, so its onPostExecute is not delivered to a
		// destroyed activity, and the service reference is dropped.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// Prefers the service's now-playing text unless it is the no_track placeholder,
				// then appends the uri for a remote item. For example, title "T" on a remote item
				// gives listening_to("T") followed by a space and the uri. Without a track in the
				// service, the playlist's current item is used, and an empty result falls back to
				// the app name.
				String playingTextOption = "";
				// Get what's playing...
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						playingTextOption = getString(R.string.listening_to, title);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					// Append url if it's a remote file
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (playingTextOption.length() > 0) {
							playingTextOption += " ";
						}
						playingTextOption += nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Use current track title
					playingTextOption = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (playingTextOption.length() == 0) {
					// Couldn't construct song title
					playingTextOption = getString(R.string.listening_to,
							AppDefaults.getAppName(this, defaultNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingTextOption);
				startActivity(intent);
				ret = true;
				break;
			}

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				ret = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The repeat items need a playlist; the shuffle items below apply even without one.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					ret = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					ret = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					ret = true;
				}
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The scroll position is saved before expanding, so refreshList can restore it when
			// the expanded list arrives.
			case R.id.refresh:
				// Save list position
				saveListPosition();
				// Expand the playlist again
				expandPlaylist();
				// Analytics event name and activity title
				getEventKey();
				getActivityTitleForAnalytics();
				ret = true;
				break;

			// Stops the service whether or not it is playing this playlist.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				ret = true;
				break;
			}

			default:
				break;
		}

		// Items not handled here fall through to the base class.
		return ret || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// onPause runs before the activity stops or is destroyed, so saving here covers every way
		// of leaving the screen.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fills the view only when the dialog is meant to be visible. Each of the five
			// sections shows its heading, divider and text only when its value is non-empty, and
			// the title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				// Set title text
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Set artist text and show view or hide it
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				// Set album text and show view or hide it
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				// Set year text and show view or hide it
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				// Set shoutcast text and show view or hide it
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				// Set description text and show view or hide it
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// ScrollView.scrollTo clamps to the content height, so scrolling at once
						// could stop short.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_TRACK_INFO_PROGRESS: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get station info unless their uri equals lastBadHtml, in which case
				// the empty info is shown at once. Other items get metadata from the asset file or
				// from the remote uri.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						// Get station info
						pendingItem = item;
						Audio540238_StreamInfoListener callback = new Audio540238_StreamInfoListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					} else {
						// Don't get station info if we had info before and it was bad
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// Get metadata
					pendingItem = item;
					Audio540238_TrackInfoListener callback = new Audio540238_TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String assetFile = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder: folder "audio"
							// and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
							// uses "a.mp3" as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException error) {
							error.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio540238_TrackInfoFallback(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// Without a pending item, for example after the request was cleared, an error
				// runnable is posted instead.
				if (handler != null) {
					handler.post(new Audio540238_TrackInfoErrorRunnable(this));
				}
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the appropriate shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the current mode each time the menu opens. For
		// repeat, any mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the appropriate repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// The request code is the sound type that setAsSoundWithPermission passed to
		// requestPermissions, so it selects the RingtoneManager type, and pendingTrackIndex still
		// holds the row. Whatever the outcome, including unknown codes passed to super, both
		// pending fields are cleared at the end.
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, carry on with the request
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are synchronised again. EXPANDED starts a new expansion and
		// SAVED loads with the one-day limit; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio540238_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// List was expanded while stopped, expand again
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// List was saved while stopped, load it
				loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained across a configuration change.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);

		// Save track info details
		if (pendingItem != null) {
			// Saved only while a fetch is in flight; onCreate treats its presence as an open
			// dialog.
			b.putParcelable("GettingTrackInfo", pendingItem);
		}
		b.putString("LastBad7Html", lastBadHtml);
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view at save time, so the restored dialog
		// reopens at the same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);
		// Start progress indicator on refresh button when ready
		b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		// Need refresh action
		b.putBoolean("NeedRefreshAction", needRefreshAction);
		// Playlist is expandable
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Status text
		b.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to the AudioService service
		if (!serviceBound && !bindRequested) {
			// Marked before bindService so that a second onStart does not bind again while the
			// connection is pending. The START action with BIND_AUTO_CREATE creates the service if
			// needed.
			bindRequested = true;
			Intent svcIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null,
					this, AudioService.class);
			svcIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returns whether the bind was accepted, and onStop checks that flag.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register broadcast receiver and listen to broadcasts
		// from the audio service
		if (audioReceiver == null) {
			// Each receiver is registered only while its field is null, and onStop unregisters and
			// nulls it, so registrations stay paired across restarts.
			IntentFilter broadcastFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
			}
		}

		// Register broadcast receiver and listen to broadcasts
		// from the set ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Receive broadcasts from the PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// While audioService is still null, this shows the stopped, no-track state;
		// onServiceConnected draws the player area again once the service arrives.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Audio540238_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancel cache synchronizer if running
		if (cacheTask != null) {
			// Cancelling stops the background loop at its next isCancelled check and keeps
			// onPostExecute from running.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Stop listening for broadcast
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the next lookups fetch them again. Collapsing the refresh indicator and
		// stopping the blink end UI activity while the screen is stopped.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
		hideTitleBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColorSwatch) {
		// A color of -1 leaves toolbarColor and the controls background unchanged; the text swatch
		// is still passed on to applyThemeColors.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Check color compatibilities
		applyThemeColors(textColorSwatch);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static String getEventKey() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		// Below Android 6.0 (API 23) this permission has no runtime grant, so the result there is
		// always true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void requestWriteSettingsThenSet(int requestType, int position) {
		// The request is stored before the dialog so onActivityResult can resume it. OK opens the
		// system write-settings screen for this package; Cancel, any other button or dismissing
		// the dialog clears the request.
		pendingRequestType = requestType;
		pendingTrackIndex = position;
		String mesg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(mesg,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
							startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private void setAsSoundWithPermission(int requestType, int position) {
		// Requesting type also constitutes a request code
		pendingRequestType = requestType;
		pendingTrackIndex = position;
		// Check permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted, should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				// Show an explanation to the user, then ask for permission
				String mesg = getString(R.string.file_save_permission_request);
				// On the rationale path, the permission is requested only after the user presses
				// OK, with pendingRequestType as the request code; the answer arrives in
				// onRequestPermissionsResult.
				showConfirmDialog(mesg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio540238.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				// Returns with the request still stored, because the dialog or the permission
				// result finishes it later.
				return;
			}
			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType
			);
			return;
		}
		// With the storage permission already held, the type maps straight to a RingtoneManager
		// type, for example REQUEST_ALARM (3) to TYPE_ALARM, and then the request is cleared.
		switch (requestType) {
			case REQUEST_RINGTONE:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private static boolean isStorageMounted() {
		// True only when external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY is a
		// different state and counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getSoundTypeLabel(int soundType) {
		int labelId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return this.getString(labelId);
	}

	/**
	 * Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
	 * telephony for ringtones; each failure shows a toast and stops. SetRingtoneService receives
	 * the item, the playlist folder and the type; SetRingtoneReceiver is registered for its
	 * RINGTONE_SET and ERROR broadcasts.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		// Check whether external storage is available
		if (isStorageMounted()) {
			// Check playlist
			if (playlist != null) {
				// Check selected item
				AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// Stream is not yet supported
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Check whether it's OK to use the telephony service
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
				} else {
					// Couldn't get selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Couldn't get playlist
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// Can't write to external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
		// Wi-Fi-only devices, counts as none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Everything resets to 0:00 and no_track when the service is missing or is playing
			// another playlist. Otherwise the bar spans the track duration, the position and times
			// come from the service, and a playing service starts the one-second progressUpdater
			// loop. A value of -1 from the service shows as 0:00.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Set maximum value
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set playback progress
					int position = audioService.getPosition();
					String formatted;
					if (position != -1) {
						seekBar.setProgress(position);
						formatted = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						formatted = "0:00";
					}
					setCurrentTime(formatted);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags act: they seek the
				// service when it is playing this playlist, and they update the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing and while the service is playing this
		// playlist; otherwise the play button shows, so at most one of the two is visible.
		boolean showPause = false;
		if (playing && isPlayingThisPlaylist()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the title is not lost before
		// the view exists.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void applyThemeColors(int color) {
		// -1 takes the primary color from the toolbar theme, and if no toolbar theme resolves,
		// primaryColor keeps its previous value. Any other value is used as it is. The accent is
		// then derived from the primary through the same theme, or falls back to the primary
		// itself.
		if (color == -1) {
			// Set color to match toolbar
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		// Check color contrasts
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void hideTitleBlink() {
		// The timer is stopped only when the time view exists, and the view is left visible so an
		// off phase of the blink does not leave it hidden.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expand the playlist
	 */
	private void expandPlaylist() {
		// Registers a playlist built with only this screen's id, source, modes and owner as the
		// manager's current list. It then asks the manager to fill it from the four resource
		// arrays and save it to the JSON file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
		// broadcast, and the refresh indicator runs until then.
		Intent expandIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio540238_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio540238/playlist_29";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio540238_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio540238_track_files);
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio540238_track_titles);
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio540238_track_descriptions);
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio540238_track_types);
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
			"Audio540238_playlist.json");
		expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
		// expandPlaylist; maxAge is passed as MAX_AGE_MILLISECS.
		Intent loadIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.LOAD",
			null, this, Audio540238_PlaylistManager.class);
		loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
			"Audio540238_playlist.json");
		loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void savePlaylist() {
		// The intent carries only the file name, so the playlist itself is handed over through the
		// static setter before the service starts.
		Intent saveIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.action.SAVE",
			null, this, Audio540238_PlaylistManager.class);
		saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
			"Audio540238_playlist.json");
		Audio540238_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean isPlayingThisPlaylist() {
		// Compares with Playlist.isSameAs rather than by reference, so a distinct object that
		// isSameAs accepts also counts.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isNewBadHtml(String url) {
		// A null url never counts as new; any url other than lastBadHtml does.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFile(String filePath) {
		// Resolves the name through the cache service and checks that the file exists; the result
		// is false without a bound cache service or with a null or empty name.
		return (cacheService != null && filePath != null && filePath.length() > 0 &&
			(new File(cacheService.getFilePath(filePath)).exists()));
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null) {
			// No current adapter, set new one
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio540238));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Auto-play waits until both the playlist and the service exist. A requested track plays
		// when the service is stopped, or paused on another playlist. For example, with
		// autoPlayTrack 3 and the service paused on this same list, nothing plays, but the request
		// is still cleared. The autoPlayPending path plays track 0 under the same rule.
		if (playlist != null && audioService != null) {
			// Auto-play immediately if requested
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void syncPlaylistWithService(Playlist fromPlaylist) {
		// Makes fromPlaylist reflect the service. If the service holds a different object that
		// isSameAs rejects, nothing changes and the service keeps its list. Otherwise the
		// service's index is reused when its item matches the service's current item, or else the
		// current item is searched for in fromPlaylist, first by item and then by uri. The player
		// state is copied, and the service is given fromPlaylist.
		if (audioService != null && fromPlaylist != null) {
			// Sync playlist with audio service to reflect last position and state
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// This branch is entered unless the service already holds fromPlaylist itself.
				if (svcPlaylist != fromPlaylist) {
					// Service is playing something else, check whether that's the same
					// playlist as fromPlaylist
					if (!svcPlaylist.isSameAs(fromPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = fromPlaylist.indexOf(current);
							if (index == -1) {
								// Try to find the item again, this time by url
								index = fromPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (fromPlaylist.isValidIndex(index)) {
						// Select this item from the playlist we are loading
						fromPlaylist.setCurrentIndex(index);
					}
				}
				fromPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(fromPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void playTrack(int index) {
		// Selects the row locally, then plays the adapter's item at that index through a PLAY
		// intent with setAutoResume(false); a null adapter or item leaves only the local selection
		// changed. If the service is not bound yet, the same intent is used to bind and the method
		// returns, leaving the UI update to onServiceConnected.
		if (playlist != null) {
			// Update current position on the list
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// Play the selected track
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void saveListPosition() {
		// Saves the first fully visible row, or 0 when no row is fully visible (-1), together with
		// the playlist's player state and current index. The values go synchronously, through
		// commit, into this activity's private preferences.
		if (layoutManager != null) {
			// Save position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = appPrefs != null ? appPrefs.edit() : null;
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					// Save playback state
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListPosition() {
		// Scrolls back to the saved first row, or to 0 if none was saved.
		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs != null) {
			int index = appPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// A named file that any activity using the same name shares, unlike getPreferences, whose
		// file belongs to one activity class; the shuffle and repeat modes are stored here.
		SharedPreferences prefs = getSharedPreferences(
				"com.velvino.lguklaprojectoffln.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Builds the "listening to" text. Example: title "Song" with artist "A" and year "1999" gives
	 * "Song (A, 1999)". Album "B" alone gives "Song (B)". A remote item then gets " " and its url
	 * appended. With no title only the url is used, and a non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String itemTitle = item.title;
			String itemArtist = item.artist;
			String itemAlbum = item.album;
			String itemYear = item.year;
			if (itemTitle != null && itemTitle.length() > 0) {
				// Append other metadata if present
				boolean hasFeatures = false;
				if (itemArtist != null && itemArtist.length() > 0) {
					hasFeatures = true;
				}
				if (itemAlbum != null && itemAlbum.length() > 0) {
					hasFeatures = true;
				}
				if (itemYear != null && itemYear.length() > 0) {
					hasFeatures = true;
				}
				if (hasFeatures) {
					itemTitle = itemTitle + " (";
					if (itemArtist != null && itemArtist.length() > 0) {
						itemTitle += itemArtist;
						if (itemAlbum != null && itemAlbum.length() > 0) {
							itemTitle += ", " + itemAlbum;
						}
						if (itemYear != null && itemYear.length() > 0) {
							itemTitle += ", " + itemYear;
						}
					} else {
						if (itemAlbum != null && itemAlbum.length() > 0) {
							itemTitle += itemAlbum;
							if (itemYear != null && itemYear.length() > 0) {
								itemTitle += ", " + itemYear;
							}
						} else {
							if (itemYear != null && itemYear.length() > 0) {
								itemTitle += itemYear;
							}
						}
					}
					itemTitle += ")";
				}
				// Append url if it's a remote file
				if (item.isRemote()) {
					// itemTitle is non-empty in this branch, so a remote item always gets a space
					// before its uri.
					text = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				} else {
					text = itemTitle;
				}
			} else {
				// No title, use the url
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An item with neither title nor uri gives "", which callers replace with the app-name
		// text.
		String listening = text.length() > 0 ? getString(R.string.listening_to, text) : "";
		return listening;
	}

	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		// info is compared by identity with the StreamInfo.empty() sentinel. With real info, the
		// current song is placed two line breaks below the station title, for example "Radio", a
		// blank line, then "Tune", and a five-line status block is built. Artist, album and year
		// are always blanked, so those sections stay hidden.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The track info steps of the listener and fallback helpers: the finished task is forgotten, the dialog
	 * opens scrolled to the top, and no item is pending any more.
	 */
	void clearInfoTask() {
		infoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingItem() {
		pendingItem = null;
	}

	/**
	 * Called with the fetched info; the dialog work is posted to the handler so it runs on the
	 * activity's thread. The runnable removes the progress dialog before setting the details,
	 * resets the scroll to the top and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Cleared before posting: a save during the hop must not re-queue the request.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and
		// service values are used only when it returns null.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			// Shuffle mode wasn't previously saved
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Uses the same order of sources as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			// Repeat mode wasn't previously saved
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Sets the mode on the local list and reshuffles that list when shuffle is turned on. The
		// service's list gets the same mode and is reshuffled unless hasSameOrder reports that it
		// matches ours. The mode is then saved under PLAYLIST_MODE and confirmed with an optional
		// toast.
		if (playlist != null) {
			// Update local playlist
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Activating shuffling, shuffle the playlist
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			// Shuffle the service playlist unless it holds the same tracks as ours
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// Save the new shuffle mode
		SharedPreferences prefs = getAppPreferences();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}
		// Show confirmation message if any
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only retints the current drawable with the primary color; every other mode
		// resets the shuffle drawable and uses the accent color.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// Update icon and color
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// The active modes use the primary color and OFF uses the accent; ONE_TRACK switches to
		// the repeat-one drawable.
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			// Update icon and color
			switch (repeatMode) {
				case OFF:
					// Repeat is off
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					// Repeat is on
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service gets the mode through its setter and the local list gets it through the
		// field; the mode is then saved under REPEAT_MODE and confirmed with an optional toast.
		if (audioService != null) {
			// Update the service
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			// Update local playlist
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		// Save to the preferences file
		SharedPreferences prefs = getAppPreferences();
		SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
		// Show confirmation message if any
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Check whether we have saved the shuffle mode previously
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
		// constant.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Check whether we have saved the repeat mode previously
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private void showRefreshAction() {
		// When the menu item exists, its action view is expanded and the waiting flag is cleared;
		// otherwise the flag makes onCreateOptionsMenu start the indicator later.
		if (refreshMenuItem != null) {
			MenuItem item = refreshMenuItem;
			MenuItemCompat.expandActionView(item);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Collapses the action view if there is one, and cancels any start that was waiting for
		// the menu.
		if (refreshMenuItem != null) {
			MenuItem item = refreshMenuItem;
			MenuItemCompat.collapseActionView(item);
		}
		startProgressWhenReady = false;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button code; cancelling the
	 * dialog calls listenCancel instead.
	 */
	private void showConfirmDialog(String question,
			DialogInterface.OnClickListener listenClicks,
			DialogInterface.OnCancelListener listenCancel) {
		// Show dialog
		new AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(R.string.ok, listenClicks)
				.setNegativeButton(R.string.cancel, listenClicks)
				.setOnCancelListener(listenCancel)
				.create()
				.show();
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ringtone results need no handling here
			if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Listens to the audio service's state, position, now-playing text, track and error
	 * broadcasts, and ignores all of them unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Perform intended action if the current playlist is the one being played
			// by the audio service
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				// The state arrives by name, and valueOf throws if the name is null or unknown.
				// Preparing shows the new title and resets the time. Playing redraws the player,
				// and Paused starts the blinking time. Stopped resets to 0:00 and blanks any real
				// title, and every state ends with a list redraw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						// Set track title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Update UI
						updatePlayerUi();
						updatePlayPauseButtons(true);
						hideTitleBlink();
						break;

					case Paused:
						// Flash the current time
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideTitleBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates only once the seek bar has been looked up; a missing SEEK_POSITION extra
				// shows 0:00.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A real text that arrives while the
				// service is stopped becomes "" when a real title is showing, so a stale title is
				// not brought back.
				if (title != null && title.length() != 0) {
					if (audioService != null &&
							audioService.getState() ==
									AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// Playback is stopped, don't show any leftover title
							title = "";
						}
					}
				} else {
					// Fall back to default empty text
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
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
	 * On connect, the service is taken from the binder, the UI is redrawn, and the blink restarts
	 * if the service is paused on this playlist. If the service already has a non-empty list that
	 * isSameAs ours, this screen adopts the service's object, so both share one list; a missing or
	 * empty service list is replaced by ours. A requested track then follows refreshList's
	 * stopped-or-paused-elsewhere rule, while autoPlayPending plays track 0 directly.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				// Sync playlist with audio service to reflect last position and state
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						// The service plays our list, use its copy
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// The service playlist is empty, give it our list and keep playback stopped
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// Start playback if auto-play is pending
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Points the cache service at the shared audio_cache.dat and calls
			// requestMergeAndDelete for this screen's Audio540238_cache.dat.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio540238_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheSession = null;
		}
	};

	/**
	 * Each BlinkTimer tick toggles the current-time view between visible and invisible;
	 * hideTitleBlink stops the timer and leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Posts itself again one second later while the service reports playing, so the loop ends on
	 * its own after a pause or stop. A position of -1 goes to setProgress, which ProgressBar
	 * clamps to 0, and shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				// Update track progress
				int position = audioService.getPosition();
				String formatted;
				if (position != -1) {
					seekBar.setProgress(position);
					formatted = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					formatted = "0:00";
				}
				setCurrentTime(formatted);
				if (audioService.isPlaying()) {
					// Update the progress bar once per second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Runs in the background to reconcile the cache service's record for each playlist row with
	 * the files on disk and with current playback, reading everything through the activity field,
	 * which must be set before execute. It returns whether anything changed, and onPostExecute
	 * redraws the list when something did and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio540238 activity;

		@Override
		protected final Object doInBackground(Object[] apParams) {
			Playlist activityPlaylist = activity.playlist;
			boolean updated = false;
			if (activityPlaylist != null && activity.cacheService != null) {
				// The network checks are read once before the loop, so a change during the run is
				// seen only on the next run.
				boolean cacheEnabled = NetworkState.canUseCache();
				boolean canDownload = NetworkState.canDownload();
				if (activity.audioService != null) {
					// With a service, a complete row whose file is gone, or whose cache use is
					// disabled, loses its complete mark, and a DOWNLOADED row becomes complete or
					// resets to NONE depending on its file. Queued rows start downloading when the
					// network allows, and PLAYING or STREAMING marks move to STOPPED on rows that
					// the service is not playing.
					boolean sameService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = sameService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean same = item.matches(current);
						// Update the download status of the track
						if (activity.cacheService.hasItem(url)) {
							CacheItem dlTrack = activity.cacheService.getCacheItem(url);
							if (dlTrack.complete) {
								// Track was marked as downloaded, check that the file is still there
								if (!(cacheEnabled && activity.isCachedFile(dlTrack.fileName))) {
									activity.cacheService.setItemComplete(url, false);
									updated = true;
								}
							} else if (dlTrack.state == CacheItem.CacheState.DOWNLOADED) {
								// Track has finished downloading since last update
								if (cacheEnabled && activity.isCachedFile(dlTrack.fileName)) {
									activity.cacheService.setItemComplete(url, true);
								} else {
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState state = dlTrack.state;
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								// Download queued tracks
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!sameService || !same)) {
								// The item is not the one playing in the service
								activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The service's current row is marked STREAMING, PLAYING or PAUSED; a
						// current row whose service is stopped keeps its state.
						if (sameService && same) {
							// Set playback state of the track if it's the current track
							CacheItem.CacheState trackState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									trackState = CacheItem.CacheState.STREAMING;
								} else {
									trackState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								trackState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemState(url, trackState);
							updated = true;
						}
					}
				} else {
					// Without a service, only the completion checks run and playback marks are
					// left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.hasItem(url)) {
							CacheItem dlTrack = activity.cacheService.getCacheItem(url);
							if (dlTrack.complete) {
								if (cacheEnabled && activity.isCachedFile(dlTrack.fileName)) {
									continue;
								}
								activity.cacheService.setItemComplete(url, false);
							} else {
								if (dlTrack.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.isCachedFile(dlTrack.fileName)) {
									activity.cacheService.setItemComplete(url, true);
								} else {
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean updated = (Boolean)obj;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				// Items have been marked as downloaded or removed, update the adapter
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. For LOADED and EXPANDED, the new list keeps the
	 * current shuffle and repeat modes, is synced with the service and shown. Only a loaded list
	 * is saved again here, since expandPlaylist already asks for a save after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Loaded from local file
				boolean updateService = true;
				// Decided before playlist is replaced: the service gets the new list when it
				// exists and has either no list or one that isSameAs the old list. For example, if
				// the service is bound and playing a list that isSameAs rejects, updateService is
				// false and the service keeps its list.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Keep shuffle and repeat mode of the current list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Load the playlist
				Playlist pl = Audio540238_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();
					updateModeIcons();
					// Save loaded playlist
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After a load, the player area and the paused blink are refreshed the same
					// way as on service connect.
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Not found in local file, try to expand the list
				expandPlaylist();
			} else if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded successfully, refresh the list
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Keep shuffle and repeat mode of the current list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Load the playlist
				Playlist pl = Audio540238_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh indicator stops whether or not a list came back.
				hideRefreshAction();
			} else if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velvino.lguklaprojectoffln.Audio540238.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (message != null) {
					// The status arrives by name, and only ERROR_EXPANDING stops the refresh
					// indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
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
}
