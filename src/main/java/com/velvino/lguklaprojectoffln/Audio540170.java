/*
 * Shows an audio playlist with a transport bar and drives a bound AudioService through start
 * intents, while a bound AudioCacheService keeps per-track download and playback records. The
 * playlist is either built from resource arrays in onCreate or loaded, expanded and saved by a
 * playlist manager service. That service's local broadcasts deliver the list to
 * PlaylistManagerReceiver, which syncs it into the player service and the RecyclerView adapter.
 * Service state flows back into the seek bar, times, title and buttons through
 * AudioServiceReceiver broadcasts and a once-a-second progress tick, and shuffle and repeat modes
 * persist in shared preferences. Long-press actions set a track as ringtone, notification or alarm
 * sound after a write-settings step and a storage permission step, share it, manage its cached
 * copy, or fetch track info shown through two managed dialogs. onStart binds both services and
 * registers the three receivers, and onStop unbinds and unregisters them in turn.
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

import com.velvino.lguklaprojectoffln.AudioService.PlaybackState;
import com.velvino.lguklaprojectoffln.CacheItem.CacheState;
import com.velvino.lguklaprojectoffln.Playlist.AdvanceReason;
import com.velvino.lguklaprojectoffln.Playlist.PlaylistSource;
import com.velvino.lguklaprojectoffln.Playlist.RepeatMode;
import com.velvino.lguklaprojectoffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into onItemClick and onCreateItemContextMenu with row positions, and
 * every transport button shares the single onClick, which switches on the view id.
 */
public class Audio540170
		extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * The first three codes double as runtime permission request codes:
	 * requestStoragePermissionAndSet passes them to requestPermissions, and
	 * onRequestPermissionsResult maps them back to RingtoneManager sound types.
	 * REQUEST_WRITE_SETTINGS is only an activity result code for the system write-settings screen,
	 * so its value must stay apart from the other three.
	 */
	private static final int
			REQUEST_SET_RINGTONE = 1,
			REQUEST_SET_NOTIFICATION_SOUND = 2,
			REQUEST_SET_ALARM_SOUND = 3,
			REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids: onCreateDialog builds each dialog once, and onPrepareDialog refills it
	 * on every showDialog. GET_TRACK_INFO is the spinner shown while a loader task runs;
	 * SHOW_TRACK_INFO displays the trackInfo fields.
	 */
	private static final int
			DIALOG_SHOW_TRACK_INFO = 2,
			DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each menu item's id is the row position, so onContextItemSelected
	 * switches on the group and reads the position from getItemId; it also handles groups 11 to 19
	 * by literal number.
	 */
	private static final int
			GROUP_RINGTONE = 1,
			GROUP_NOTIFICATION = 2,
			GROUP_ALARM = 3,
			GROUP_SHARE = 4,
			GROUP_TRACK_INFO = 6;

	private static boolean
			ready = true;

	private static AndromoActivity.ParentChecker
			parentChecker = new AndromoActivity.ParentChecker();

	private int
			toolbarColor;

	private String
			statusText;

	/**
	 * Set only by playerConnection from the binder's service reference, and cleared in onDestroy.
	 * It can be null before the first bind completes, so every use is guarded.
	 */
	private AudioService
			audioService;

	/**
	 * This field and the two receiver fields below are registered with localBroadcastManager in
	 * onStart only while null, then unregistered and nulled in onStop. At most one instance of
	 * each is therefore registered at a time.
	 */
	private AudioServiceReceiver
			audioServiceReceiver;

	/**
	 * True once bindService for AudioCacheService returned true in onStart; onStop unbinds only
	 * when it is set, then clears it.
	 */
	private boolean
			cacheBound;

	private AudioCacheService
			audioCacheService;

	private SetRingtoneReceiver
			ringtoneReceiver;

	private PlaylistManagerReceiver
			playlistReceiver;

	private LocalBroadcastManager
			localBroadcastManager;

	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the started state.
	 */
	private CacheSyncTask
			cacheSyncTask;

	private View trackInfoView;

	/**
	 * Track info dialog state. showTrackInfo and the listener helpers fill these strings, and
	 * onPrepareDialog copies them into the dialog. onSaveInstanceState and onCreate carry them
	 * across recreation, so a rotated dialog shows the same text and scroll offset.
	 */
	int
			trackInfoScrollY;

	String
			trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;

	/**
	 * The item whose info is being fetched; non-null means a fetch is outstanding. It is saved as
	 * a parcelable so onCreate can notice an interrupted fetch and load the playlist with a zero
	 * max age.
	 */
	AudioItem
			pendingItem;

	/**
	 * The running info loader, which is a stream, asset or remote task. Cancelling the progress
	 * dialog and onDestroy both cancel it; showTrackInfo and clearInfoTask drop the reference once
	 * a result arrives.
	 */
	TrackInfoTask
			trackInfoLoader;

	/**
	 * Compared with a live stream uri by hasNewHtml. When the two are equal, onPrepareDialog shows
	 * empty stream info at once instead of starting a StreamInfoTask. Saved and restored under the
	 * key LastBad7Html.
	 */
	volatile String
			lastBadHtml;

	/**
	 * playlistExpandable decides whether the track list comes through the playlist manager service
	 * (load, expand, save) or is built directly from resources. autoPlayPending asks for track 0
	 * once both the playlist and the service are available. configChanging is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean
			playlistExpandable,
			autoPlayPending,
			configChanging;

	protected RecyclerView
			recyclerView;

	protected LinearLayoutManager
			layoutManager;

	/**
	 * The refresh menu item, whose expanded action view serves as the busy indicator. It is null
	 * until onCreateOptionsMenu runs, and stays null when the refresh action is removed.
	 */
	private MenuItem
			refreshItem;

	/**
	 * startProgressWhenReady remembers a request to show refresh progress made before the menu
	 * existed, and onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item in the
	 * menu. Both survive recreation through the saved state.
	 */
	private boolean
			startProgressWhenReady,
			needRefreshAction;

	/**
	 * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
	 * it, and when it is restored as true, onCreate forces a fresh playlist load.
	 */
	boolean
			showingTrackInfo;

	private Playlist
			playlist;

	private CacheRequest
			cacheRequest;

	private SeekBar
			seekBar;

	private TextView
			currentTimeView,
			totalTimeView,
			trackTitleView;

	private ImageButton
			playButton,
			pauseButton;

	/**
	 * -1 means not yet set. onCreate fills it once, and it is later passed to
	 * AppDefaults.getAppName when a share text needs a fallback.
	 */
	int
			themeColor = -1;

	/**
	 * Request code and row position parked while a permission dialog or the system settings screen
	 * is open. -1 in either means nothing is pending; every cancel, denial and completion path
	 * resets both.
	 */
	private int
			pendingRequestCode = -1,
			pendingTrackIndex = -1;

	private PlayerType
			playerType = PlayerType.STREAM;

	private Toast
			toast = null;

	/**
	 * Tints for the transport controls. They start as translucent white and are replaced by
	 * applyThemeColors from the theme or the toolbar swatch; secondaryColor marks inactive shuffle
	 * and repeat indicators.
	 */
	private int
			primaryColor = 0xdfffffff,
			secondaryColor = 0xdfffffff;

	/**
	 * serviceBinding is set when a bind has been requested, and serviceBound once the connection
	 * arrives. onStop unbinds when either is set, so a bind still in flight is released too. The
	 * enable flags gate context menu entries and share handling, and titleVisible is the blink
	 * phase.
	 */
	private boolean
			serviceBound = false,
			serviceBinding = false,
			ringtoneEnabled = true,
			notificationEnabled = true,
			alarmEnabled = true,
			shareEnabled = true,
			shareActionEnabled = true,
			titleVisible = false;

	/**
	 * Created with the no-argument constructor while the activity is constructed, so its posts run
	 * on the main thread. showTrackInfo and the info fallbacks rely on that to touch dialogs and
	 * views.
	 */
	private final Handler
			handler = new Handler();

	/**
	 * lastRotation holds the display rotation read in onCreate. pendingAutoPlayTrack comes from
	 * the AutoPlayTrack extra of a fresh launch. Whichever of onServiceConnected and refreshList
	 * first has both a playlist and a service consumes it and resets it to -1.
	 */
	private int
			lastRotation = -1,
			pendingAutoPlayTrack = -1;

	private ServiceConnection
			playerConnection = new ServiceConnection() {
				@Override
				public final void
				onServiceConnected(ComponentName className, IBinder service) {
					// The binder exposes the service through serviceRef and the result may be
					// null, so serviceBound can be true while audioService is still null.
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
					serviceBound = true;
					// The seek bar is refreshed before the playlist exchange below, so on a first
					// connection it reflects only whether the service already plays this screen's
					// playlist.
					updateSeekBar();
					// When the service sits paused on this playlist, the elapsed time starts
					// blinking as the paused cue, matching what AudioServiceReceiver does on a
					// Paused broadcast.
					if ((audioService != null) && isCurrentTrackPlaying()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}

					// Adopt the service's playlist when it matches ours; otherwise hand ours to the service.
					if ((playlist != null) && (audioService != null)) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
							// Adopting the service's instance makes the activity and the service
							// share one Playlist object, so index changes the service makes show
							// up in the adapter. If the service holds a different non-empty list,
							// nothing is exchanged and this screen keeps its own list.
							if (playlist.isSameAs(servicePlaylist)) {
								playlist = servicePlaylist;
								audioService.startIndex = 0;
								audioService.setAutoResume(false);

								// Update the adapter with the new data.
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							// The service has no playlist or an empty one, so it receives this
							// screen's list with startIndex 0 and auto-resume off.
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
						}

						if (pendingAutoPlayTrack >= 0) {
							// The pending track plays only when the service is stopped, or paused
							// on another playlist. Playback that is already running, or paused on
							// this list, is not interrupted, and the request is consumed either
							// way.
							if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
								playTrack(pendingAutoPlayTrack);
							}
							pendingAutoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
					// The indicators are redrawn from getShuffleMode and getRepeatMode, which
					// prefer the values saved in preferences over both playlists.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public final void
				onServiceDisconnected(ComponentName className) {
					serviceBound = false;
				}
			};

	private ServiceConnection
			cacheConnection = new ServiceConnection() {
				@Override
				public final void
				onServiceConnected(ComponentName name, IBinder service) {
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheBound = true;
					// On every connection, points the service at the shared cache file and hands
					// it this screen's own cache file name through requestMergeAndDelete.
					audioCacheService.switchToFile("audio_cache.dat");
					audioCacheService.requestMergeAndDelete("Audio540170_cache.dat");
				}

				@Override
				public final void
				onServiceDisconnected(ComponentName name) {
					// Only cacheRequest is dropped here; audioCacheService and cacheBound keep
					// their values until onStop.
					cacheRequest = null;
				}
			};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible, using titleVisible as
	 * the phase. showStatusText stops the timer and leaves the view visible; the tick interval is
	 * set inside BlinkTimer.
	 */
	private BlinkTimer
			blinkTimer = new BlinkTimer(new Runnable() {
				@Override
				public final void
				run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
						titleVisible = !titleVisible;
					}
				}
			});

	/**
	 * Self-rescheduling tick that updateSeekBar starts. Each run copies the service position into
	 * the seek bar and time text, then posts itself again one second later while the service is
	 * playing. It stops once playback stops or the seek bar or service is gone.
	 */
	private Runnable
			progressUpdater = new Runnable() {
				@Override
				public final void
				run() {
					int position;

					if ((audioService == null) || (seekBar == null)) {
						return;
					}

					position = audioService.getPosition();
					// -1 means the service has no position; the time text shows 0:00 in that case.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");

					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			};

	/**
	 * Builds the share text for one item. Example: title Song, artist Ann, empty album and year
	 * 1999 give Song (Ann, 1999), and a remote item then gets a space and its uri appended. An
	 * item with no title uses its uri alone, and a null item, or one with neither title nor uri,
	 * yields an empty string.
	 */
	private String
			buildNowPlayingText(AudioItem item) {
		String
				nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parenthetical keeps the order artist, album, year, joined by commas. It
				// appears only when at least one of them is non-empty, so a bare title stays Song
				// with no empty brackets.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				nowPlayingText = title;
			} else {
				title = item.uri;
				if ((title != null) && (title.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}

		// A non-empty result is wrapped in R.string.listening_to; an empty one stays empty.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Second step of setting a sound; it parks the request first. If storage permission is already
	 * granted, the sound is set at once. Otherwise it asks for permission using requestCode as the
	 * permission request code, so onRequestPermissionsResult can finish the job with
	 * pendingTrackIndex.
	 */
	private void
	requestStoragePermissionAndSet(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, the explanation dialog comes first and only its
			// OK button triggers the permission request; any other button or a cancel drops the
			// parked request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// showConfirmDialog attaches this one listener to both buttons, so the switch on
				// which separates OK from Cancel.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void
					onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio540170.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void
					onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: the request code maps to the matching RingtoneManager type.
			// An unknown code does nothing but still clears the parked values.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist JSON file, passing the maximum age it
	 * will accept. The outcome arrives at PlaylistManagerReceiver as a PLAYLIST_LOADED broadcast,
	 * or as PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources instead.
	 */
	private void
	loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.action.LOAD",
				null, this, Audio540170_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
				"Audio540170_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null value counts as new.
	 */
	private boolean
	hasNewHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Requires a bound cache service, and a null or empty name gives false. Otherwise the service
	 * maps the name to a path, which is checked on disk.
	 */
	private boolean
	cachedFileExists(String file) {
		return (audioCacheService != null) && (file != null) && (file.length() > 0) &&
				new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * Handles the result of a track info fetch. It clears the loader and pending item at once,
	 * then, on the handler, replaces the spinner dialog with the info dialog. A stream result
	 * appends the current song title after two line breaks and lists status, listeners, peak,
	 * maximum and bitrate; a null or empty result shows only the item title.
	 */
	void
	showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					String metadata;
					// StreamInfo.empty() is compared by reference, so only that exact instance
					// counts as no information.
					if ((info != null) && (info != StreamInfo.empty())) {
						metadata = "";
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: item title Radio and song title Tune give Radio, a blank
							// line, then Tune.
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						metadata += getString((info.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol;
						metadata += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + eol;
						metadata += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
						metadata += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
						metadata += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						metadata = "";
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadata;
					// Artist, album and year are blanked, which makes onPrepareDialog hide those
					// three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh result always opens at the top, unlike a restored dialog, which
					// reuses the saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// The steps of a track info result that the listener and fallback helpers take on the main thread.
	void clearInfoTask() { trackInfoLoader = null; }
	void clearPendingInfoItem() { pendingItem = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	/**
	 * Applies the mode to both the screen's playlist and the service's, then redraws the indicator
	 * and stores the mode name under PLAYLIST_MODE with a synchronous commit. The message is shown
	 * only when non-empty; menu calls pass null and so show no toast.
	 */
	private void
	setShuffleMode(ShuffleMode shuffleMode, String message) {
		Playlist statePlaylist = playlist;

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (statePlaylist != null) {
			statePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				statePlaylist.shuffle();
			}
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (statePlaylist != null) {
					// The screen's list has just been shuffled, and the service's list is shuffled
					// only if its order differs. When both fields hold the same object, it is
					// therefore not shuffled twice.
					if (!servicePlaylist.hasSameOrder(statePlaylist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is present and tints it primaryColor; SEQUENTIAL and any
	 * other value reset the shuffle icon and tint it secondaryColor. Does nothing when the view is
	 * absent from the layout.
	 */
	private void
	updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button == null) {
			return;
		}

		switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat icon.
	 * Active modes are tinted primaryColor and OFF gets secondaryColor.
	 */
	private void
	updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view == null) {
			return;
		}

		switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The second setColorFilter call replaces this one, so ALL_TRACKS ends up tinted
				// primaryColor with SRC_IN.
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Pushes the mode to the service and to the screen's playlist, skipping whichever is null. It
	 * then redraws the indicator, stores the mode under REPEAT_MODE and shows the message when it
	 * is non-empty.
	 */
	private void
	setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows an OK/Cancel dialog that routes both buttons to one listener, which must switch on
	 * which; back or an outside touch goes to cancelListener instead.
	 */
	private void
	showConfirmDialog(
			String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause is shown only when the caller reports playing and the service is on this screen's
	 * playlist; in every other case play is shown. Exactly one of the two buttons is visible after
	 * the call, and each is looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isCurrentTrackPlaying()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Final step of setting a ringtone, notification or alarm sound. It checks, in order, for
	 * mounted external storage, a playlist, a valid index and a non-live item, and for a ringtone
	 * also a telephony radio; each failed check shows a long toast. SetRingtoneService then does
	 * the work and reports back with a RINGTONE_SET or ERROR broadcast.
	 */
	private void
	setAsSound(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				final boolean telephony = hasTelephony();
				// Notification and alarm sounds work on any device, but a ringtone needs
				// telephony. The else branch below is reached only for a ringtone on a device
				// without it.
				if (telephony || (type != RingtoneManager.TYPE_RINGTONE)) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else if (!telephony) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void
	setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Marks position as the playlist's current index. It then starts that track on the service,
	 * but only when the adapter returns an item there and a service reference is held. The service
	 * receives this playlist with startIndex 0 and the index in TRACK_INDEX. Requires
	 * recyclerView, which is set in onCreate.
	 */
	private void
	playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view makes the next setTrackTitleText look it up
				// again.
				trackTitleView = null;

				// After onServiceDisconnected the service reference survives with serviceBound
				// false, so this binds again using the play intent. When the service is bound, the
				// seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void
	setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Always returns audio_event.
	 */
	private static String
	getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String
	getSoundTypeName(int type) {
		int id;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " +
						String.valueOf(type));
		}

		return getString(id);
	}

	/**
	 * Also records the text in statusText, which is saved across recreation. Other methods compare
	 * statusText with the no_track string to tell whether a real title is showing.
	 */
	private void
	setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Registers an empty playlist shell with this screen's id, modes and owner class as the
	 * manager's current playlist. It then asks the manager service to expand the track resource
	 * arrays into it and save the result to the JSON file. Completion arrives as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; either one hides the refresh progress
	 * shown here.
	 */
	private void
	expandPlaylist() {
		final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio540170_PlaylistManager.class);

		Playlist.PlaylistBuilder
				builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio540170/playlist_7";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio540170_PlaylistManager
				.setCurrentPlaylist(builder.build());

		int
				filesResId = R.array.Audio540170_track_files,
				titlesResId = R.array.Audio540170_track_titles,
				trackTypesResId = R.array.Audio540170_track_types,
				descriptionsResId = R.array.Audio540170_track_descriptions;

		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionsResId);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				trackTypesResId);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
				"Audio540170_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Attaches the adapter on first use and afterwards swaps in the current playlist, then
	 * restores the saved scroll position. With a service present, it also consumes a pending
	 * auto-play request, starting the requested track or track 0 only when the service is stopped
	 * or paused on another list. Without a service, the request waits for onServiceConnected.
	 */
	private void
	refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final int rowLayoutId = R.layout.audio_list_row_audio540170;

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					rowLayoutId));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isCurrentTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrackPlaying)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrackPlaying)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the flag reset below is skipped.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences
	getPrefs() {
		return getSharedPreferences(
				"com.velvino.lguklaprojectoffln.AudioActivity", 0);
	}

	/**
	 * The saved value wins. Because loadSavedRepeatMode defaults to OFF, the playlist and service
	 * fallbacks apply only when no preferences object is available. Example: with nothing saved
	 * yet the result is OFF, even if the service repeats all tracks.
	 */
	private RepeatMode
	getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode
	getShuffleMode() {
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode
	loadSavedRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final String
					playlistMode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			// RepeatMode.valueOf throws if the stored string is not a constant name, so only names
			// written by setRepeatMode belong under this key.
			repeatMode = RepeatMode.valueOf(playlistMode);
		}
		return repeatMode;
	}

	private ShuffleMode
	loadSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final String
					playlistMode = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			// Same contract as the repeat key: the stored string must be a ShuffleMode constant
			// name.
			shuffleMode = ShuffleMode.valueOf(playlistMode);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored under listIndex, or to row 0 when nothing was saved.
	 */
	private void
	restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private Intent
	buildShareIntent(String message) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state and current index. commit writes synchronously, so the values are on disk
	 * before onPause returns.
	 */
	private void
	saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItemPosition == RecyclerView.NO_POSITION) {
			firstItemPosition = 0;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstItemPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	// True when the service is playing from this screen's playlist.
	private boolean
	isCurrentTrackPlaying() {
		// Decided only by isSameAs on the two playlists. Playback state is not checked, so it is
		// also true while the service is paused or stopped on this list.
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean
	canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, a device
	 * without a phone radio, returns false.
	 */
	private boolean
	hasTelephony() {
		TelephonyManager
				manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * One Toast is reused, so quick successive mode changes replace the text instead of queueing
	 * several toasts.
	 */
	private void
	showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean
	isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item exists, expanding its action view shows the busy state; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void
	showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void
	hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the whole transport bar with the service. When the service is not on this playlist, it
	 * disables the bar, zeroes the times, shows no_track, stops blinking and redraws the list.
	 * Otherwise it sets the range to the duration, copies the position and times, starts
	 * progressUpdater while playing, and installs a listener that seeks only on user drags.
	 */
	private void
	updateSeekBar() {
		// Looked up again on every call because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService == null) || (!isCurrentTrackPlaying())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				showStatusText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the display only when no title is showing or it
					// reads no_track, so an error message or service text already on screen is
					// kept.
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void
					onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if ((fromUser) && (audioService != null)) {
							if (isCurrentTrackPlaying()) {
								// Dragging while the service plays another playlist only moves the
								// time text; the service is not told.
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void
					onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void
					onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Registers the current playlist as the manager's current one, then asks the manager service
	 * to write it to the JSON file; the manager confirms with PLAYLIST_SAVED.
	 */
	private void
	savePlaylist() {
		final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.action.SAVE",
				null, this, Audio540170_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
				"Audio540170_playlist.json");
		Audio540170_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void
	syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// A service already holding newPlaylist needs no index repair. A service playing some
			// unrelated list is left alone, because the method returns before setPlaylist.
			if (servicePlaylist != newPlaylist) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// Example: the service's list says index 3, but after a reload its current item
				// sits at index 5. The item is found in newPlaylist by identity, or else by uri,
				// and index 5 is selected. If neither lookup finds it, the position is -1 and
				// newPlaylist's index is left alone.
				int position = servicePlaylist.getCurrentIndex();
				if ((position == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
					AudioItem serviceTrack = audioService.getCurrentItem();
					if (serviceTrack != null) {
						position = newPlaylist.indexOf(serviceTrack);
						if (position == -1) {
							position = newPlaylist.indexOfUri(serviceTrack.uri);
						}
					} else {
						position = -1;
					}
				}
				if (newPlaylist.isValidIndex(position)) {
					newPlaylist.setCurrentIndex(position);
				}
			}
			// The new list takes over the service's playback state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void
	showStatusText() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions such as NO_POSITION are ignored.
	 */
	@Override
	public final void
	onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the row position, so onContextItemSelected gets the row back from
	 * getItemId. Track info is offered only for a real item and the ringtone entry only with
	 * telephony; the other entries follow their enable flags.
	 */
	@Override
	public final void
	onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem base = playlist.getItem(position);

			if (base != null) {
				menu.setHeaderTitle(base.title);
				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String
	getActivityTitleForAnalytics() {
		return getString(R.string.Audio540170_activity_title);
	}

	@Override
	protected String
	getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean
	getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[]
	getParentClassNamesArray() {
		String[] ret = getResources().getStringArray(R.array.activity_000_classes);
		return ret;
	}

	@Override
	protected boolean
	isDetailActivity() {
		return false;
	}

	/**
	 * parentChecker is static, so every instance of this screen shares it.
	 */
	@Override
	protected boolean
	isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean
	isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If the permission is now granted
	 * and a request is parked, it continues to the storage permission step; otherwise it drops the
	 * parked request. Every result also goes to super.
	 */
	@Override
	public void
	onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void
	onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport bar handler. Play hands this screen's playlist to the service and plays its
	 * current index, while pause and stop go straight to the service. Previous and next go to the
	 * service only when it is on this playlist; otherwise they move the local index and redraw the
	 * list, so a later play starts there. Shuffle toggles and repeat cycles.
	 */
	@Override
	public void
	onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// With no playlist, the index sent is 0.
					int position = 0;
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					}
					intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
					intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is on another list, only the selection moves and nothing plays.
				if (isCurrentTrackPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentTrackPlaying()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String message;
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, message);
			} else if (id == R.id.indicator_repeat) {
				String message;
				RepeatMode repeatMode = getRepeatMode();
				// Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS
				// becomes OFF, each with its own toast.
				switch (repeatMode) {
					case OFF:
						repeatMode = RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;

					case ONE_TRACK:
						repeatMode = RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						return;

					case ALL_TRACKS:
						repeatMode = RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches a context menu choice: the item id is the row position and the group picks the
	 * action. The actions are track info, the three sound types, share, and groups 11 to 19, which
	 * download, cancel, play, pause, stop, reset progress or delete a cached copy. Unknown groups
	 * and a NO_POSITION id fall through to super; everything handled returns true.
	 */
	@Override
	public boolean
	onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		int groupId = item.getGroupId();

		if (id != RecyclerView.NO_POSITION) {
			String message;
			Intent intent;

			switch (groupId) {
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem entry = playlist.getItem(id);
						if (entry != null) {
							// Parking the item before showDialog lets onPrepareDialog pick it up
							// and start the matching loader.
							pendingItem = entry;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				case GROUP_RINGTONE:
					if (!ringtoneEnabled) {
						break;
					}
					// Setting a sound needs two grants in order: write settings first, through the
					// system screen, then storage permission.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
					}
					break;

				case GROUP_NOTIFICATION:
					if (!notificationEnabled) {
						break;
					}
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
					}
					break;

				case GROUP_ALARM:
					if (!alarmEnabled) {
						break;
					}
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(REQUEST_SET_ALARM_SOUND, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
					}
					break;

				case GROUP_SHARE:
					if (!shareEnabled) {
						break;
					}
					intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null) {
							message = buildNowPlayingText(trackItem);
							if (message.length() == 0) {
								// An item with neither title nor uri still shares a line naming
								// the app.
								message = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
							}
							intent = buildShareIntent(message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
					break;

				// Download then play, for remote non-live items only. The AudioService play intent
				// carries the row, playlist id, manager preferences name, optional title, and a
				// PendingIntent that reloads the playlist file. That play intent is itself wrapped
				// as a PendingIntent, which the cache service fires when the download finishes.
				case 11: {
					// Download the item, then play it.
					if (playlist == null) {
						break;
					}
					final AudioItem
							cacheItem = playlist.getItem(id);
					if ((cacheItem == null) || !cacheItem.isRemote() || cacheItem.type.isLiveStream()) {
						break;
					}

					// Each PendingIntent gets its own RequestCodes.next value, so the load and
					// play PendingIntents stay distinct instead of one replacing the other.
					int requestCode = RequestCodes.next();
					Playlist pl = playlist;
					final String title = cacheItem.title;
					Intent svcPlayIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
							null, this, AudioService.class);
					svcPlayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", id);
					svcPlayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						svcPlayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", pl.id);
					}
					svcPlayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
							Audio540170_PlaylistManager.getPreferencesName());
					if ((title != null) && (!title.isEmpty())) {
						svcPlayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
					}
					Intent
							loadIntent = Audio540170_PlaylistManager.createLoadIntent(this, "Audio540170_playlist.json");
					PendingIntent
							loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

					svcPlayIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);
					PendingIntent
							playPendingIntent = PendingIntent.getService(this, requestCode, svcPlayIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is asked directly; otherwise a DOWNLOAD intent
						// with autoplay on carries the same PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(cacheItem.uri, false, true, playPendingIntent);
						} else {
							intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
							intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
									playPendingIntent);

							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case 12: {
					// Download the item without playing it.
					if (playlist == null) {
						break;
					}
					final AudioItem
							cacheItem = playlist.getItem(id);
					if ((cacheItem == null) || !cacheItem.isRemote() || cacheItem.type.isLiveStream()) {
						break;
					}
					// Without a bound cache service, the download goes through a start intent with
					// autoplay off.
					if (audioCacheService == null) {
						intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", cacheItem.uri);
						intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
						startService(intent);
						break;
					}

					audioCacheService.downloadFile(cacheItem.uri);
					break;
				}

				case 13:
					// Cancelling needs a bound cache service; with none, the choice is ignored
					// without a message.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem cacheItem = playlist.getItem(id);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop apply only when this row is the current track of the playlist the
				// service is playing.
				case 16:
					if ((audioService != null) && (playlist != null) &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;

				case 17:
					if ((audioService != null) && (playlist != null) &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;

				// Resets the row's saved listening progress to 0. For the track the service is on,
				// it also seeks to the start; otherwise only the cache service's record changes.
				// The list is redrawn when something was reset.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean removed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							}
							removed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							removed = true;
						}
						if (removed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Without a bound cache service, the deletion goes through a DELETE start intent
				// instead.
				case 19: {
					// Delete the cached file of the item.
					if (playlist == null) {
						break;
					}
					final AudioItem
							cacheItem = playlist.getItem(id);
					if (cacheItem == null) {
						break;
					}
					if (audioCacheService == null) {
						intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", cacheItem.uri);
						startService(intent);
						break;
					}

					audioCacheService.deleteCached(cacheItem.uri);
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
	 * dialog and status state, reads any launch auto-play request, then picks the playlist source.
	 * If the manager is already loading or expanding, nothing new starts and the screen waits for
	 * its broadcast. Otherwise an expandable list is loaded from file, and a fixed list is built
	 * from resources and shown at once.
	 */
	@Override
	public void
	onCreate(Bundle savedInstanceState) {
		boolean
				needTrackInfo = false;

		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio540170_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout root's own id in place instead of giving it the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is set to a fixed size, so changes in adapter content do not resize it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppDefaults.getAppNameId(this);
		}

		// Keys here must match onSaveInstanceState. A saved pending item means a fetch was
		// interrupted, which forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needTrackInfo = true;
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
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation does not restart a track.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		final boolean
				expanding = Audio540170_PlaylistManager.isLoadingOrExpanding(this);
		if (!expanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540170_track_types,
					R.array.Audio540170_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. A track info dialog being restored asks for an age of
				// 0, which forces a fresh load.
				long maxAge = 86400000L;
				if (showingTrackInfo || needTrackInfo) {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.id = "Audio540170/playlist_7";
				builder = builder.fromResources(this, R.array.Audio540170_track_files, R.array.Audio540170_track_titles,
						R.array.Audio540170_track_descriptions, R.array.Audio540170_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			// A recreated screen keeps its restored playlistExpandable; only a fresh one
			// recomputes it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio540170_track_types,
						R.array.Audio540170_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio540170_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing -1 takes the colors from the theme; onToolbarSwatchReady later reapplies them
		// with the swatch color.
		applyThemeColors(-1);
	}

	/**
	 * GET_TRACK_INFO is an indeterminate spinner whose cancel stops the loader and removes the
	 * dialog, so the next showDialog builds a new one and starts a new fetch. SHOW_TRACK_INFO
	 * inflates the view kept in trackInfoView for onPrepareDialog. Its OK and cancel clear
	 * showingTrackInfo so recreation does not reopen it.
	 */
	@Override
	protected Dialog
	onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void
					onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void
					onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share stays as an always-visible action or is removed, depending on shareActionEnabled. The
	 * refresh item is kept only when needRefreshAction is set, and a progress request made before
	 * the menu existed is replayed on it.
	 */
	@Override
	public boolean
	onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item = null;

		if (shareActionEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void
	onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished info fetch and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	public void
	onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items leave handled false, so super still receives them after the mode changes;
	 * repeat items count as handled only with a playlist. Share prefers the service's now-playing
	 * text, skipping no_track, plus the uri of a remote current item. Failing that it uses the
	 * screen's current item, then an app-name line. Refresh saves the scroll position before
	 * expanding.
	 */
	@Override
	public boolean
	onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		String metadata;
		boolean handled = true;

		switch (itemId) {
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					break;
				}
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				metadata = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							metadata = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem serviceCurrentTrack = audioService.getCurrentItem();
					if ((serviceCurrentTrack != null) && (serviceCurrentTrack.isRemote())) {
						if (metadata.length() > 0) {
							metadata += " ";
						}
						metadata += serviceCurrentTrack.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
					AudioItem currentItem = playlist.getCurrentItem();
					metadata = buildNowPlayingText(currentItem);
				}

				if (metadata.length() == 0) {
					metadata = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
				}

				Intent intent = buildShareIntent(metadata);
				startActivity(intent);
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				handled = false;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void
	onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Refills a managed dialog each time it is shown. For SHOW_TRACK_INFO, each optional section's
	 * heading, rule and text are shown only when its value is non-empty. For GET_TRACK_INFO, it
	 * starts the loader that matches the pending item: a stream task for live streams, an asset
	 * task for packaged files, and a remote task otherwise.
	 */
	@Override
	protected void
	onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// The dialog can be recreated before the info exists, so nothing is filled until
				// showingTrackInfo is set and the view exists.
				if (!showingTrackInfo || (trackInfoView == null)) {
					return;
				}
				TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (field != null) {
					String title;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					field.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				field = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoArtist);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				field = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				field = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoYear);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				field = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoDescription);
						field.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView == null) {
							return;
						}
						// Posted so the restored offset is applied after the new description text
						// has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void
							run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					} else {
						return;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GET_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream uri equal to lastBadHtml skips the network and shows the dialog
						// with empty stream info.
						if (!hasNewHtml(item.uri)) {
							showTrackInfo(item, StreamInfo.empty());
							return;
						}
						pendingItem = item;
						Audio540170_StreamInfoListener listener = new Audio540170_StreamInfoListener(this, item);
						trackInfoLoader = new StreamInfoTask(listener);
						((StreamInfoTask) trackInfoLoader).execute(new String[]{item.uri});
						return;
					}
					this.pendingItem = item;
					TrackInfoListener
							trackInfoListener = new Audio540170_TrackInfoListener(this, item);

					if (item.isAsset()) {
						// Asset paths are relative to the playlist folder. Example: folder audio
						// and uri a.mp3 open audio/a.mp3, while an empty or null folder opens
						// a.mp3.
						trackInfoLoader = new AssetInfoTask(trackInfoListener);
						try {
							String
									file = item.uri,
									folder = (playlist != null) ? playlist.folder : null;

							if ((folder != null) && (!"".equals(folder))) {
								file = folder + "/" + file;
							}
							AssetFileDescriptor
									descriptor = getAssets().openFd(file);
							((AssetInfoTask) trackInfoLoader).execute(new AssetFileDescriptor[]{descriptor});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio540170_TrackInfoFallback(this, item));
							}
						}
						break;
					}
					trackInfoLoader = new RemoteInfoTask(trackInfoListener);
					((RemoteInfoTask) trackInfoLoader).execute(new String[]{item.uri});
				} else if (handler != null) {
					// There is no pending item to fetch, so the error runnable is posted instead.
					Runnable
							r = new Audio540170_TrackInfoErrorRunnable(this);
					handler.post(r);
				}
				break;
		}
	}

	/**
	 * Each time the menu opens, checks the radio entries matching the current shuffle and repeat
	 * modes; an unknown repeat mode checks off.
	 */
	@Override
	public boolean
	onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				if (shuffleMode != ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Final step of the storage permission flow. A grant for one of the three sound codes sets the
	 * sound for the parked row, while a denial or empty result does nothing. The parked values are
	 * cleared for every code.
	 */
	@Override
	public void
	onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * For an expandable list, a manager status of EXPANDED triggers a new expansion and SAVED a
	 * reload from file with a 24 hour age; other statuses change nothing.
	 */
	@Override
	protected void
	onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus playlistStatus = Audio540170_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void
	onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void
	onResume() {
		super.onResume();
	}

	@Override
	public Object
	onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read from the live view only while the info dialog shows;
	 * otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void
	onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		final View view;

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null) &&
				((view = trackInfoView.findViewById(R.id.scrollview)) != null)) {
			trackInfoScrollY = view.getScrollY();
			state.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void
	onStart() {
		super.onStart();
		// The cache service keeps the download state of the tracks; it gets this screen's cache files.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// playerType is read from the podcast preferences on every start, while the bind below
		// still passes player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// A bind already in flight is not repeated; the START action only brings the service up
		// for binding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;

		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
			filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter(
					"com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once with whatever service reference is held;
		// onServiceConnected refreshes them again when the connection arrives.
		updateSeekBar();
	}

	/**
	 * Mirrors onStart: unbinds both services, unregisters the three receivers and forgets cached
	 * views. An expandable list is saved unless the manager is already saving or expanding it.
	 * Progress and blinking are turned off so the screen returns in a neutral state.
	 */
	@Override
	public void
	onStop() {
		super.onStop();

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}


		if (playlistExpandable && !Audio540170_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
		showStatusText();
	}

	@Override
	protected void
	onToolbarSwatchReady(int toolbarColor, int fabColor) {
		// -1 means no swatch color, so the controls background keeps its color; the tints are
		// still reapplied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(fabColor);
	}

	@Override
	protected void
	onUserLeaveHint() {
		return;
	}

	@Override
	protected void
	setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Resolves primaryColor from the swatch or the toolbar theme, and derives secondaryColor from
	 * the theme, falling back to primaryColor. Buttons, title and times use primaryColor. Shuffle
	 * and repeat start in secondaryColor until their update methods retint them.
	 */
	private void
	applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResID != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResID));
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;
		int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResID != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResID), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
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
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * First step of setting a sound on API 23 and later. It parks the request and asks for
	 * confirmation; OK opens the system write-settings screen for this package, and the return is
	 * handled in onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void
	requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public final void
			onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void
			onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, confirmListener, cancelListener);
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the screen is
	 * started.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the screen's playlist with the
	 * manager's, reapply the saved modes, sync the list into the service and redraw. The list is
	 * also handed to the service when the service was playing the old list or none. LOADED
	 * additionally saves and refreshes the seek bar, and EXPANDED hides progress. NOT_LOADED falls
	 * back to expansion, and an ERROR_EXPANDING status hides progress.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean
					mergePlaylist = true;

			String action = intent.getAction();

			if ("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Only hand the loaded playlist to the service when it plays this playlist or none.
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) &&
								(!audioService.getPlaylist().isSameAs(playlist)))) {
					// The check runs against the previous playlist, before it is replaced below.
					mergePlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist temp;

				temp = Audio540170_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved back so the file matches the list with the reapplied modes.
					savePlaylist();

					if (mergePlaylist) {
						// Guarded by mergePlaylist, which is true only when audioService is
						// non-null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if ((audioService != null) && isCurrentTrackPlaying()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio540170.this.expandPlaylist();
			} else if ("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) &&
								(!audioService.getPlaylist().isSameAs(playlist)))) {
					mergePlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist temp;

				temp = Audio540170_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (mergePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.velvino.lguklaprojectoffln.Audio540170.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra(
						"com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf needs a constant name in the STATUS extra.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the transport bar, ignoring all of them while the service is
	 * not on this screen's playlist. State changes update the buttons, times, title and blinking,
	 * then redraw the list. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and
	 * ERROR set the title.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String
					action = intent.getAction(),
					stateString,
					serviceMessage = null;

			if (!isCurrentTrackPlaying()) {
				return;
			}

			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws if the STATE extra is missing or is not a constant
				// name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						// Preparing already counts as playing for the buttons, so pause is shown.
						updatePlayPauseButtons(true);
						showStatusText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						showStatusText();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showStatusText();
						// A stopped track clears the title to empty unless it already reads
						// no_track.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					default:
						break;
				}
				// Refresh the list so the playing indicator follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				serviceMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				if ((serviceMessage != null) && (serviceMessage.length() != 0)) {
					// Text arriving while the service is stopped is blanked when a title other
					// than no_track is showing; an empty text becomes no_track.
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						serviceMessage = "";
					}
				} else {
					serviceMessage = getString(R.string.no_track);
				}
				setTrackTitleText(serviceMessage);
			} else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
				serviceMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
				if (serviceMessage != null) {
					setTrackTitleText(serviceMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the
	 * service's playback, off the main thread; activity must be assigned before execute. The
	 * result says whether any record changed, and onPostExecute redraws the list only in that case
	 * and only if the task was not cancelled.
	 */
	final class CacheSyncTask
			extends AsyncTask {

		Audio540170
				activity;

		@Override
		protected final Object
		doInBackground(Object[] params) {
			boolean
					changed = false;

			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// hasConnection decides whether cached files are trusted, and wifiConnected
				// decides whether queued downloads start; both come from NetworkState.
				boolean hasConnection = NetworkState.canUseCache();
				final boolean
						wifiConnected = NetworkState.canDownload();

				if (activity.audioService != null) {
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// isReady is only acted on together with isServicePlaylist.
					AudioItem currentItem = isServicePlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isReady = item.matches(currentItem);

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cached = activity.audioCacheService.getCacheItem(uri);
							// Example: an item marked complete whose file is gone is marked
							// incomplete. A DOWNLOADED item whose file exists is marked complete,
							// and one whose file is missing goes back to NONE.
							if (cached.complete) {
								// Reset the complete flag if the file can't be found.
								if (!(hasConnection && activity.cachedFileExists(uri))) {
									activity.audioCacheService.setItemComplete(uri, false);
									changed = true;
								}
							} else if (cached.state == CacheState.DOWNLOADED) {
								if (hasConnection && activity.cachedFileExists(uri)) {
									activity.audioCacheService.setItemComplete(uri, true);
								} else {
									activity.audioCacheService.setItemState(uri, CacheState.NONE);
								}
								changed = true;
							}

							CacheState state = cached.state;
							// state holds the record's state as read before the updates above in
							// this iteration.
							if (wifiConnected && (state == CacheState.QUEUED)) {
								// Live streams can't be downloaded.
								if ((item.isRemote()) && (!item.type.isLiveStream())) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) &&
									(!isServicePlaylist || !isReady)) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current track is set to STOPPED.
								activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current row gets STREAMING or PLAYING while playing and
						// PAUSED while paused; a stopped service leaves its record unchanged.
						if (isServicePlaylist && isReady) {
							CacheState playState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playState = CacheState.STREAMING;
								} else {
									playState = CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheState.PAUSED;
							}
							activity.audioCacheService.setItemState(uri, playState);
							changed = true;
						}
					}
				} else {
					// Without a player service, only the complete and DOWNLOADED records are
					// reconciled with the files.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cached = activity.audioCacheService.getCacheItem(uri);
							if (cached.complete) {
								if (hasConnection && activity.cachedFileExists(uri)) {
									continue;
								}
								activity.audioCacheService.setItemComplete(uri, false);
							} else {
								if (cached.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (hasConnection && activity.cachedFileExists(uri)) {
									activity.audioCacheService.setItemComplete(uri, true);
								} else {
									activity.audioCacheService.setItemState(uri, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void
		onCancelled() {
		}

		@Override
		protected final void
		onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds.
			boolean changed = (Boolean) result;

			if ((isCancelled()) || (!changed)) {
				return;
			}

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
