/*
 * Runs one audio screen that lists a playlist, sends playback commands to AudioService and
 * download or cache commands to AudioCacheService, and mirrors their state in the music controls.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by the Audio540196_PlaylistManager service, which hands the result back through a
 * static slot and a local broadcast. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes each of these. The `playlist` field is shared with the
 * player service, while repeat and shuffle modes persist in shared preferences and win over the
 * playlist's own values. Context menu groups route to ringtone setting, sharing, track info
 * dialogs and cache actions.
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
import android.media.MediaMetadataRetriever;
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
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so every playback entry point funnels into playTrack, onClick or
 * onContextItemSelected.
 */
public class Audio540196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Library
	private static boolean defaultOptionEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Constants
	int themeColor = -1;

	// UI components
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Overwritten by applyThemeColor in onCreate and onToolbarSwatchReady; primaryColor tints the
	 * active indicator state and secondaryColor the inactive one.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Holds the last swatch color other than -1, which is painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Set when the playlist can be expanded; it decides whether onCreateOptionsMenu keeps the
	 * refresh item, and it survives rotation through the "NeedRefreshAction" key.
	 */
	private boolean needRefreshAction;

	// State variables
	private Playlist playlist;
	/**
	 * Copy of the text last put in the title view, kept even when the view is missing so it can be
	 * compared with the no_track string and restored after rotation.
	 */
	private String statusText;
	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the screen.
	 */
	private CacheSyncTask cacheTask;

	//
	// UI Helpers
	//

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps whatever icon is
		// shown and uses the active tint, and any other mode resets the icon and returns early
		// with the inactive tint. A missing indicator view makes this a no-op.
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK is the only mode that swaps to the repeat-one icon; OFF and ALL_TRACKS both show
	 * the plain repeat icon and differ only by tint, so the color is what tells the user
	 * repeat-all is on.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds share text for one item. With title "Song", artist "A" and album "B" the text is
	 * "Song (A, B)"; a year is added after another comma, and with only a year the result is "Song
	 * (Y)". A missing title falls back to the raw uri with no details.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					description = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parenthesis is added only when at least one detail exists, so a bare title
				// is never followed by "()".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				// Live streams get their uri appended after a space so the shared text carries a
				// playable address.
				if (item.type.isLiveStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			}
		}
		// An empty description returns "" rather than a bare listening_to phrase, which lets
		// callers detect the case and substitute the app name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Reused for every message so each new text updates the one Toast instead of queuing separate
	 * ones.
	 */
	private Toast toast = null;

	/**
	 * Null or empty text is ignored, so callers may pass an unset message freely.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the `which` argument;
	 * the cancel listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onConfirmListener).setNegativeButton(R.string.cancel, onConfirmListener)
			.setOnCancelListener(onCancelListener).create().show();
	}

	// View action
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A true argument is only honored when the service is on this screen's playlist, so another
	 * playlist playing elsewhere still shows the play button here. Exactly one of play and pause
	 * is visible after each call.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isCurrentTrackPlaying();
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

	private TextView trackTitleView;
	/**
	 * The view is looked up lazily and cached; playTrack and onStop clear the cache so the next
	 * lookup sees the current layout.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private TextView currentTimeView;
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private TextView totalTimeView;
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * If the menu has not been created yet, the request is remembered in refreshAnimating and
	 * onCreateOptionsMenu starts the animation once the refresh item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// Start once the menu item is available
			refreshAnimating = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a stale request cannot restart the
	 * animation when the menu is next built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	//
	// Playback
	//

	// Menu items
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;

	/**
	 * A value of -1 means no ringtone request is waiting; otherwise these carry the request type
	 * (1, 2 or 3) and track index across permission prompts and the system settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerPrefs = PlayerType.STREAM;

	/**
	 * Attaches or updates the adapter, restores the scroll position, then handles one pending
	 * auto-play. Both the requested track and the pending first-track play only start when the
	 * service is stopped, or paused on a different playlist; a service already busy with this
	 * playlist keeps its track.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created only once; later calls swap its playlist so scroll state and view
		// holders are kept.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540196));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved position
		restoreListPosition();

		// Auto-play needs both a playlist and a bound service; if either is missing the flags stay
		// set and onServiceConnected retries.
		if (playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameAs(playerService.getPlaylist());
				// Parsed as isStopped() || (isPaused() && !sameAsService). With the service paused
				// on this same playlist nothing is started, so resuming stays with the user.
				if (playerService.isStopped() || playerService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Neither a requested track nor a pending play means there is nothing to start,
				// and the pending flag is left as it is.
				if (!autoPlayPending) {
					return;
				}
				boolean sameAsService = playlist.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped() || playerService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns the saved repeat mode, or else the playlist's or the service's.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		// savedRepeatMode returns null only when getPrefs returns null, because a missing key
		// reads as OFF, so the playlist and service fallbacks apply only in that case.
		Playlist.RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Returns the saved shuffle mode, or else the playlist's or the service's.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Restores the list position stored in the activity's preferences.
	 */
	private void restoreListPosition() {
		// Scroll to the saved position
		int firstVisible;
		// Uses the activity's own preference file, separate from getPrefs, and scrolls to index 0
		// when no position was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * Saves the list position, player state and current track to the activity's preferences.
	 */
	private void saveListPosition() {
		// Records the first fully visible row so refreshList can scroll back to it; without a
		// layout manager nothing is written.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION appears when no row is completely visible, for example a single row
			// taller than the list, and is stored as 0.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences.Editor editor;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// commit writes synchronously, so the values are on disk before onPause returns.
			if (prefs != null && (editor = prefs.edit()) != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	// Receivers and Services
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioService playerService;

	/**
	 * External storage must be mounted for setAsRingtone to proceed.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Below API 23 writing system settings needs no separate grant, so the check passes there
	 * without asking.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE disables the
	 * ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the request first so the result path can resume it, then explains the need before
	 * sending the user to the system screen. Declining or cancelling resets both pending values to
	 * -1.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex) {
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The settings screen is opened for this package with request code 50, and
						// onActivityResult checks that code to resume the ringtone request.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The request type doubles as the permission request code, so onRequestPermissionsResult can
	 * map it back to a ringtone type. When permission is missing this returns after asking and
	 * leaves the pending values set for the result callback.
	 */
	private void requestAndSetRingtone(int type, int itemIndex) {
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;

		// Without storage permission the choice is between showing a rationale first or asking
		// directly, as the support library advises.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// No permission. Request it...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the stored pendingRequestCode rather than the local
								// argument, so the result arrives with the same 1, 2 or 3 code.
								ActivityCompat.requestPermissions(Audio540196.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			// Returning here keeps the pending values for the permission callback, which performs
			// the ringtone step itself.
			return;
		}
		// Already have permission; request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
		switch (type) {
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Cleared after a direct set so a later settings result cannot repeat it.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	// State variables
	boolean showingTrackInfo;
	/**
	 * Decides whether the playlist comes from the manager service and whether onStop and onRestart
	 * save or reload it.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, refreshList or onServiceConnected plays track 0 once both playlist and service
	 * are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being kept across a configuration change and reset in each
	 * onPause.
	 */
	private boolean retainedOnConfigChange;

	// Display rotation tracking
	private int displayRotation = -1;

	/**
	 * Keeps the share item as an always-visible action when enabled, and keeps the refresh item
	 * only for an expandable playlist. A refresh animation requested before the menu existed is
	 * started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// Set share action visibility to ALWAYS
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is nulled when the item is removed, so the animation helpers never touch
		// a removed item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Share text is taken in this order: the service's now-playing text (unless it is the no_track
	 * text) plus a stream uri, then this playlist's current item, then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String description = "";
				// The service is consulted first because its text can carry stream metadata that
				// the playlist item does not have.
				if (playerService != null && playerService.hasTrack()) {
					String title = playerService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String none = getString(R.string.no_track);
						if (!title.equals(none)) {
							description = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.type.isLiveStream()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}

				// Both sources came up empty, so the app name keeps the shared text from being
				// blank.
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (playerService != null) {
					Intent stopIntent = new Intent(playerService.getStopAction(), null, Audio540196.this,
							playerService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// The shuffle cases leave handled false, so the item also reaches the superclass after
			// the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Saves the scroll position before the list is replaced, so refreshList returns to the
			// same row once the expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				eventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// Handler
	private final Handler handler = new Handler();

	// Playlist display
	private void expandPlaylist() {
		// Requests a fresh expansion from the resource arrays and starts the refresh animation.
		// The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, both of which stop the
		// animation.
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio540196_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio540196/playlist_17";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		// The manager receives the starting playlist through a static setter rather than the
		// intent, so this call must come before startService.
		Audio540196_PlaylistManager.setLoadedPlaylist(newPlaylist);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540196_track_files);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540196_track_titles);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540196_track_descriptions);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540196_track_types);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540196_playlist.json");
		// Asks the manager to write the expanded list to the named JSON file, which loadPlaylist
		// later reads back.
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON file with the given maximum age; the answer is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long millis) {
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.LOAD", null, this,
			Audio540196_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540196_playlist.json");
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
		startService(intent);
	}

	/**
	 * Writes the current playlist through the manager; the PLAYLIST_SAVED broadcast is received
	 * but needs no action.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.action.SAVE", null, this,
			Audio540196_PlaylistManager.class);
		intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540196_playlist.json");
		// The playlist is handed over through the static slot before the service starts, just as
		// in expandPlaylist.
		Audio540196_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the player service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different object that is not the same list, this returns
		// without handing anything over. When the service holds no playlist, the new one is
		// installed directly without copying state.
		if (playerService != null && newPlaylist != null) {
			Playlist serviceList = playerService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// If the service already holds newPlaylist itself, no index is carried over and only
				// the playback state is copied.
				if (serviceList != newPlaylist) {
					// Returning here leaves the service on its own playlist and never calls
					// setPlaylist.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's index still points at its current item, that index is
					// reused; for example, index 3 matching the item keeps index 3 in the new
					// list. Otherwise the item is searched by equality, then by uri, and -1 leaves
					// the new list's index alone.
					int newIndex = serviceList.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), playerService.getCurrentItem())) {
						// The service's current track doesn't match, so look it up in the new playlist
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								// Try getting it by path
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An invalid index, including -1, keeps whatever current index the new
					// playlist already had.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copies the service's play state so the rows show playing or paused correctly
				// after the swap.
				newPlaylist.playerState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	// Broadcast receivers and listeners
	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		eventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry's item id is the track index and its group id is the action (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
			if (showRingtoneOption && hasPhoneService()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Extended methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540196_activity_title);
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
		// Asks the shared static checker whether the "material" parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
		// grant now holds, the stored request is retried, which may in turn ask for storage
		// permission; otherwise the request is dropped.
		if (requestCode == 50) {
			// WriteSettings permission request while saving ringtone
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestAndSetRingtone(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		// Call super class
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Call super class
		super.onBackPressed();
	}

	// Activity state
	@Override
	public void onClick(View view) {
		// Play hands the whole playlist to the service and starts at its current index, or 0 with
		// no playlist. Prev and next go to the service only while it is on this playlist;
		// otherwise they just move the local cursor and redraw the rows.
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				// Without a bound service the play button does nothing; the binding started in
				// onStart is what makes it work.
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					Intent playIntent = new Intent(playerService.getPlayAction(), null, Audio540196.this,
						playerService.getClass());
					playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventKey();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (playerService != null) {
					Intent pauseIntent = new Intent(playerService.getPauseAction(), null, Audio540196.this,
						playerService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (playerService != null) {
					Intent stopIntent = new Intent(playerService.getStopAction(), null, Audio540196.this,
						playerService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// isCurrentTrackPlaying also guards playerService against null, so the service
				// call below is reached only when bound.
				if (isCurrentTrackPlaying()) {
					Intent prevIntent = new Intent(playerService.getPreviousAction(), null, Audio540196.this,
						playerService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				// The same routing as prev: the service skips when it holds this playlist,
				// otherwise only the highlighted row moves.
				if (isCurrentTrackPlaying()) {
					Intent nextIntent = new Intent(playerService.getNextAction(), null, Audio540196.this,
						playerService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// Each tap moves the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index set in onCreateItemContextMenu; -1 marks an entry that
		// does not belong to a track and goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Showing dialog 3 starts the lookup, because onPrepareDialog reads pendingTrackItem
			// and launches the matching info task.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Show track info
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Cases 1 to 3 first need the write-settings grant, then requestAndSetRingtone handles
			// storage permission and the actual set.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestAndSetRingtone(1, trackIndex);
					} else {
						// Need WRITE_SETTINGS permission
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestAndSetRingtone(2, trackIndex);
					} else {
						// Need WRITE_SETTINGS permission
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestAndSetRingtone(3, trackIndex);
					} else {
						// Need WRITE_SETTINGS permission
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

			// Shares the selected row rather than the now-playing track, falling back to the app
			// name when describeTrack yields nothing.
			case 4:
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 11:
				// Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds a play request wrapped in a PendingIntent that the cache service
						// fires once the download finishes, plus a second PendingIntent that
						// reloads the playlist file. Each uses its own RequestCodes.next() value
						// so the two PendingIntents stay distinct.
						int requestCode = RequestCodes.next();
						Playlist playlistCopy = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null) {
							playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540196_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
						}
						// The load intent lets the player rebuild this playlist from the JSON file
						// if it has to start without this screen.
						Intent loadPlaylistIntent = Audio540196_PlaylistManager.createLoadIntent(this,
							"Audio540196_playlist.json");
						playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise an explicit
							// DOWNLOAD intent with the same uri and autoplay extras starts it.
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
								intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							eventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Same routing as case 11, but AUTOPLAY is false and no play intent is
						// attached.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && cacheService != null) {
					// Cancelling needs the bound cache service, with no intent fallback as in the
					// download and delete cases.
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 19:
				// Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 14:
			case 15:
				// Play the selected track
				playTrack(trackIndex);
				eventKey();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (playerService != null && playlist != null) {
					// Pause (16), stop (17) and restart (18) act only when the service holds this
					// playlist and the row is its current track, so commands from other rows are
					// ignored.
					boolean sameAsService = playlist.isSameAs(playerService.getPlaylist());
					if (sameAsService && playlist.isCurrentIndex(trackIndex)) {
						playerService.startIndex = 0;
						playerService.setAutoResume(false);
						Intent pauseIntent = new Intent(playerService.getPauseAction(), null, Audio540196.this,
							playerService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				// Stop
				if (playerService != null && playlist != null) {
					boolean sameAsService = playlist.isSameAs(playerService.getPlaylist());
					if (sameAsService && playlist.isCurrentIndex(trackIndex)) {
						playerService.startIndex = 0;
						playerService.setAutoResume(false);
						Intent stopIntent = new Intent(playerService.getStopAction(), null, Audio540196.this,
							playerService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 18:
				// Restart from the beginning
				if (playerService != null && playlist != null) {
					boolean sameAsService = playlist.isSameAs(playerService.getPlaylist());
					boolean isPlaying = false;
					// For the current track, restart seeks the player to 0 and resets the cached
					// progress; for any other row, only the cached progress is reset, which needs
					// the cache service.
					if (sameAsService && playlist.isCurrentIndex(trackIndex)) {
						playerService.startIndex = 0;
						playerService.setAutoResume(false);
						playerService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						isPlaying = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						isPlaying = true;
					}
					if (isPlaying) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Handled here
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call super class
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio540196_activity_title);

		// Set up standard music controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated before any findViewById below so the buttons exist; with NO_ID
		// as the inflated id the inflated root keeps the id from its own layout.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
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
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Create our list adapter
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that item changes do not resize the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set default theme color
		if (themeColor == -1) {
			// A themeColor of -1 means unset; the app name id stands in and is later passed to
			// AppDefaults.getAppName for share text.
			themeColor = AppDefaults.getAppNameId(this);
		}

		// Check for saved instance
		boolean trackInfoPending = false;
		// The keys read here must match those written in onSaveInstanceState; a restored pending
		// item means a track info lookup was running when the activity was recreated.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Process intent
		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so rotating the screen does not restart the
		// requested track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load playlist
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is loaded from its file
		// and any other playlist is built at once from the resource arrays.
		if (!Audio540196_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio540196_track_types, R.array.Audio540196_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; with a track info dialog showing or
				// pending, the maximum age passed is 0 instead.
				long maxAge = ((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
				loadPlaylist(maxAge);
			} else {
				// Built directly from the four resource arrays with the same id and owner as the
				// expanded list, so isSameAs comparisons against the service's playlist line up.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio540196/playlist_17";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio540196_track_files,
					R.array.Audio540196_track_titles, R.array.Audio540196_track_descriptions,
					R.array.Audio540196_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = currentRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Still loading the playlist
			if (savedInstanceState == null) {
				// A load already running survives a rotation; without saved state the expandable
				// flag is recomputed, and a running expansion restarts the refresh animation.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio540196_track_types, R.array.Audio540196_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio540196_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow adjusting this device's volume using the hardware keys:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad view
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Records the current rotation when the activity is created.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColor resolve colors from the toolbar theme until a swatch arrives.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows the collected track details and dialog 3 is the indeterminate progress
		// shown while they load. Managed dialogs are created once and then refreshed by
		// onPrepareDialog on each showDialog.
		switch (id) {
			case 2: {
				// Track info
				trackInfoView = LayoutInflater.from(Audio540196.this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio540196.this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				// Getting track info
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog stops the lookup, clears the pending
							// item so a rotation does not restart it, and removes the dialog so it
							// is built anew next time.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		// Call super class
		super.onDelayedAdLoad();

		// Load ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished lookup so its result does not arrive after the activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		playerService = null;

		// Call super class
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so refreshList and later launches can scroll back.
		saveListPosition();
		retainedOnConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Call super class
		super.onPrepareDialog(id, dialog);

		// For dialog 2, each detail section (heading, divider and text) is shown only when its
		// value is non-empty, so a stream without album or year shows just its title, shoutcast
		// and description parts.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String trackTitle = trackInfoTitle;
					if (trackTitle == null || trackTitle.length() <= 0) {
						trackTitle = getString(R.string.track_has_no_title);
					}
					title.setText(trackTitle);
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The same show-or-hide pattern repeats for album, year, shoutcast and description
				// below.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted because the text has not been laid out yet;
						// scrolling now would clamp to the old height.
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
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// For dialog 3 the lookup depends on the item: live streams query stream info, assets
			// read their file descriptor, and anything else is read remotely. Each task's listener
			// later calls back into this activity.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri matches lastTrackHtml skips the network query and shows
					// its details with empty stream info.
					if (isDifferentHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio540196_StreamInfoListener(this, item));
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener infoListener = new Audio540196_TrackInfoListener(this, item);
					// Assets are opened from the playlist's folder when one is set, for example
					// folder "audio" and uri "a.mp3" give "audio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoListener);
						infoTask = task;
						try {
							String path = item.uri;
							String folderName = (playlist != null ? playlist.folder : null);
							if (folderName != null && !"".equals(folderName)) {
								path = folderName + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio540196_TrackInfoFallback(this, item));
							}
						}
					} else {
						// Non-asset, non-stream items are read through RemoteInfoTask using their
						// uri.
						RemoteInfoTask task = new RemoteInfoTask(infoListener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed and the user is told. This is posted because this method runs while that
				// dialog is being prepared.
				if (handler != null) {
					handler.post(new Audio540196_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current modes each time the menu opens; any
		// shuffle mode other than SEQUENTIAL checks the on entry.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				int itemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// Repeat starts at the off entry and moves to single or all only for those modes.
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean granted;
		// The request code is the ringtone type from requestAndSetRingtone, and the track index
		// comes from pendingItemIndex; an empty result array counts as denied.
		switch (requestCode) {
			case 1: {
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				// Call super class
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending values are cleared for every result, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Call super class
		super.onRestart();

		// An expandable playlist is refreshed when the user comes back: a previously expanded list
		// is expanded again and a saved one is reloaded if still fresh.
		if (playlistExpandable) {
			AdManager.refresh();
			// The status comes from the manager's stored state, so it reflects the last load, save
			// or expansion even across process restarts.
			PlaylistStatus savedStatus = Audio540196_PlaylistManager.readStatus(this);
			if (savedStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (savedStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist with a maximum age of one day
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call super class
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainedOnConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call super class
		super.onSaveInstanceState(outState);

		// Save track info state
		if (pendingTrackItem != null) {
			// A pending item is stored only while a lookup is running; onCreate treats its
			// presence as a lookup to resume.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is saved again.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * <p>Returns true if the player service is using this activity's playlist, otherwise false.</p>
	 */
	private boolean isCurrentTrackPlaying() {
		// True whenever the service holds a playlist that isSameAs this one, whatever its play
		// state, so paused and stopped tracks count too.
		return (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()));
	}

	@Override
	public void onStart() {
		// Call super class
		super.onStart();

		// Bind to track player service
		playerPrefs = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first is still waiting for
		// onServiceConnected.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so a failed bind is retried on the next
		// onStart.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register broadcast receivers
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		// Each receiver is registered only if its field is null, and onStop nulls the field after
		// unregistering, keeping registrations paired.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Draws the controls from whatever state is known now; onServiceConnected redraws them
		// once the service arrives.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Call super class
		super.onStop();

		// An expandable playlist is saved when the screen stops unless the manager is already
		// saving.
		if (playlistExpandable && !Audio540196_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even if only a bind was requested, and clears both flags so onStart binds
		// afresh.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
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
		// Dropping cached views makes the next refresh look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor) {
		// -1 means no swatch color; the title color is still applied to the controls.
		if (rgb != -1) {
			toolbarColor = rgb;

			// Use the swatch color for the controls toolbar
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback never changes these controls.
			if (!isCurrentTrackPlaying()) {
				return;
			}

			if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
				// Player state changed
				String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
				intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; valueOf throws for a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Playing: {
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					case Preparing: {
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// Paused starts the blinking of the current time, which stopBlinking ends on
					// play, prepare or stop.
					case Paused: {
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					// Stopped resets the position to 0:00 and clears the title unless it already
					// shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						String none = getString(R.string.no_track);
						if (statusText != null) {
							if (!statusText.equals(none)) {
								setTrackTitle("");
							}
						}
						break;
					}
				}

				// Rows are redrawn after every state change so the playing row's indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
				// Playback position changed
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changed
				String desc = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty one arriving after a stop is blanked
				// unless the title already shows no_track.
				if (desc == null || desc.length() == 0) {
					desc = getString(R.string.no_track);
				} else {
					if (playerService != null) {
						AudioService.PlaybackState state = playerService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							String none = getString(R.string.no_track);
							if (statusText != null) {
								if (!statusText.equals(none)) {
									desc = "";
								}
							}
						}
					}
				}
				setTrackTitle(desc);
			} else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
				// Error occurred while playing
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was loaded
				boolean sameList = true;
				// Computed before the playlist is replaced: true when the service holds no
				// playlist or one matching the current list, false when there is no service at
				// all. For example, a service on another playlist gives false, so it is not
				// switched.
				if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(
						playlist)) {
					sameList = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager leaves its result in the static slot; the current repeat and shuffle
				// modes are laid over it so a reload does not reset them.
				Playlist loadedPlaylist = Audio540196_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// Writes the loaded list straight back to its file through the manager.
					savePlaylistFile();
					// When the service was on this list, it gets the new object so both keep
					// sharing one playlist.
					if (sameList) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (playerService != null && isCurrentTrackPlaying()
							&& playerService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not loaded, needs to be expanded
				expandPlaylist();
			} else if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist expanded
				boolean sameList = true;
				if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(
						playlist)) {
					sameList = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio540196_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					if (sameList) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// The refresh animation started by expandPlaylist stops here whether or not a
				// playlist came back.
				stopRefreshAnimation();
			} else if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist saved
			} else if ("com.velvino.lguklaprojectoffln.Audio540196.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status must name a PlaylistStatus constant, otherwise valueOf throws;
					// only ERROR_EXPANDING acts, stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	final class CacheSyncTask extends AsyncTask {

		Audio540196 activity;

		/**
		 * Walks every playlist item, bringing each cache record in line with the files on disk and
		 * the player's state, and returns true if any record changed so onPostExecute redraws the
		 * rows. The loop checks isCancelled on each pass, so the cancel in onStop ends it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			AudioItem item;
			int count;
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean itemIsCurrent;
				String itemPath;
				AudioItem currentItem;
				// These two flags gate file checks and queued downloads respectively; when
				// canUseCache is false, every fileExists below is false.
				boolean allowDownloading = NetworkState.canUseCache();
				boolean allowStreaming = NetworkState.canDownload();
				if (activity.playerService != null) {
					itemIsCurrent = activity.playlist.isSameAs(activity.playerService.getPlaylist());
					// When the service is on another playlist, itemIsCurrent is false, so the
					// block that marks the current track is skipped for every item.
					currentItem = (itemIsCurrent ? activity.playerService.getCurrentItem() : AudioItem.empty());
					count = activity.playlist.size();
					// Each item is keyed by its uri in the cache service.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item2 = activity.playlist.getItem(i);
						if (item2 != null) {
							itemPath = item2.uri;
							boolean isCurrentTrack = item2.matches(currentItem);

							if (activity.cacheService.hasItem(itemPath)) {
								boolean fileExists;
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);
								if (cacheItem.complete) {
									// A complete record whose file is gone, or cannot be checked,
									// is marked incomplete so the row stops offering cached
									// playback.
									fileExists = allowDownloading && activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && (new File(
										activity.cacheService.getFilePath(itemPath))).exists();
									if (!fileExists) {
										activity.cacheService.setItemComplete(itemPath, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded record becomes complete if its file exists and
									// falls back to NONE otherwise; either way the record changed.
									fileExists = allowDownloading && activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && (new File(
										activity.cacheService.getFilePath(itemPath))).exists();
									if (fileExists) {
										activity.cacheService.setItemComplete(itemPath, true);
									} else {
										activity.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when allowed, except live streams
								// and items that cannot be downloaded.
								if (allowStreaming && state == CacheItem.CacheState.QUEUED) {
									if (item2.isDownloadable() && !item2.type.isLiveStream()) {
										activity.cacheService.downloadFile(item2.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track the service is not
									// playing from this list is reset to STOPPED.
									if (!itemIsCurrent || !isCurrentTrack) {
										activity.cacheService.setItemState(itemPath, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player, which overrides any mark set above.
							if (itemIsCurrent && isCurrentTrack) {
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setItemState(itemPath, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setItemState(itemPath, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.playerService.isPaused()) {
									activity.cacheService.setItemState(itemPath, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}

					}

				} else {
					// Without a player service only the file checks run; here the path is built
					// from the stored file name.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							itemPath = item.uri;

							if (activity.cacheService.hasItem(itemPath)) {
								boolean fileExists;
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemPath);
								if (cacheItem.complete) {
									fileExists = allowDownloading && activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(
										cacheItem.fileName))).exists();
									if (!fileExists) {
										activity.cacheService.setItemComplete(itemPath, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = allowDownloading && activity.cacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(
										cacheItem.fileName))).exists();
									if (fileExists) {
										activity.cacheService.setItemComplete(itemPath, true);
									} else {
										activity.cacheService.setItemState(itemPath, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}

					}

				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updated;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// doInBackground always returns a Boolean, so the cast holds; a cancelled task never
			// redraws.
			boolean updated = (Boolean) obj;

			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}

	}

	//
	// Track info
	//

	AudioItem pendingTrackItem;
	/**
	 * Held so cancelling the progress dialog or destroying the activity can stop a running lookup.
	 */
	TrackInfoTask infoTask;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * volatile, so a write from one thread is seen by the next isDifferentHtml call on another.
	 */
	volatile String lastTrackHtml;

	/**
	 * A null uri counts as not different, so no stream query starts for it.
	 */
	private boolean isDifferentHtml(String html) {
		return (html != null && !html.equals(lastTrackHtml));
	}

	// The steps of a track info result that the listener and fallback helpers take on the main thread.
	void clearInfoTask() { infoTask = null; }
	void clearPendingInfoItem() { pendingTrackItem = null; }
	void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	/**
	 * Clears the task and pending item at once so a rotation cannot restart the lookup, then posts
	 * the dialog swap to the handler's thread, which is the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The progress dialog 3 is removed before info dialog 2 is shown so the two never
			// overlap.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String trackTitle;
					String google;
					// StreamInfo.empty() is compared by identity, so only a real result adds the
					// song line and the status and listener figures.
					if (info != null && info != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// A nonzero status reads as online; each figure then goes on its own line,
						// for example status, then listeners, peak, max and bitrate.
						if (info.status != 0) {
							google = getString(R.string.metadata_status_online);
						} else {
							google = getString(R.string.metadata_status_offline);
						}
						google += newline + getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners);
						google += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
						google += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
						google += newline + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
						google = "";
					}

					trackInfoTitle = trackTitle;
					trackInfoShoutcast = google;
					// Stream info carries no artist, album or year, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show the track info
					showDialog(2);

					isDifferentHtml(item.uri);
				}
			});
		}
	}

	//
	// Ringtone
	//

	private void setAsRingtone(int itemIndex, int ringtoneType) {
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// a phone radio for ringtones; each failure shows a toast naming the sound type.
		if (!isStorageMounted()) {
			String typeText = typeLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid index leaves item null and falls to the could-not-get-item toast.
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String typeText = typeLabel(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
				} else {
					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// are allowed without one.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The work goes to SetRingtoneService with the item, its folder and type;
						// it answers with RINGTONE_SET or ERROR broadcasts.
						Intent intent = new Intent(Audio540196.this, SetRingtoneService.class);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
						String audioFolder = playlist.folder;
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", audioFolder);
						intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; setAsRingtone passes only these three, and
	 * any other value throws.
	 */
	private String typeLabel(int ringtoneType) {
		int id;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(id);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	// Service connections
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * On connect the service reference is stored and the controls are redrawn; if the service
	 * holds a non-empty playlist matching this one, this screen adopts the service's object so
	 * both share it, otherwise the service gets this playlist. Any pending auto-play then runs
	 * under the same rules as refreshList.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service object; a null
			// result leaves the steps below that check playerService skipped.
			playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (playerService != null && isCurrentTrackPlaying()
					&& playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// An empty service playlist counts as none, so it is replaced with this one.
			if (playlist != null && playerService != null) {
				Playlist serviceList = playerService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					boolean isSame = playlist.isSameAs(serviceList);
					if (isSame) {
						playlist = serviceList;
						playerService.startIndex = 0;
						playerService.setAutoResume(false);

						// Invalidate the adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoResume(false);
				}
				// A requested track plays only if the service is stopped or paused on another
				// list; a pending first-track play starts unconditionally.
				if (autoPlayTrack >= 0) {
					if (playerService.isStopped() || (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared, so onStart will bind again.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the cache switches to the shared "audio_cache.dat" file and merges in the
			// records from this screen's own file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio540196_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the cache session is cleared on disconnect; cacheBound keeps its value until
			// onStop.
			cacheSession = null;
		}
	};

	// Service variables
	private CacheRequest cacheSession;
	/**
	 * True between onServiceConnected and onStop or a disconnect; playTrack binds again when it is
	 * false.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Preference variables
	private boolean showRingtoneOption = true;
	/**
	 * These gate the matching context menu entries and the share action; the ringtone option also
	 * requires phone service.
	 */
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Flips on every blink tick, so the current time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * <p>Blinks the current time while playback is paused.</p>
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing blinks until the current time view has been looked up by setCurrentTime.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * <p>Refreshes the seek bar and current time every second while the track is playing.</p>
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself on the seek bar every 1000 ms while the service is playing and stops
		// when it is not.
		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int playerPos = playerService.getPosition();
					// A position of -1 means none; the -1 progress is clamped to the seek bar's
					// minimum and the time shows 0:00.
					if (playerPos != -1) {
						seekBar.setProgress(playerPos);
						setCurrentTime(TimeFormatter.format(playerPos));
					} else {
						seekBar.setProgress(playerPos);
						setCurrentTime("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * <p>Refreshes the player UI.</p>
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop drops the cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With the service on this playlist the controls show its track; otherwise everything
			// resets to no_track at 0:00 and the seek bar is disabled.
			if (playerService != null && isCurrentTrackPlaying()) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());
					String none = getString(R.string.no_track);
					// The title is replaced only before a title view is cached or while it shows
					// no_track, so newer metadata already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(none)) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					int playerPos = playerService.getPosition();
					if (playerPos != -1) {
						seekBar.setProgress(playerPos);
						setCurrentTime(TimeFormatter.format(playerPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = playerService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it holds this playlist; the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && playerService != null) {
							if (isCurrentTrackPlaying()) {
								playerService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayButtons(playerService.isPlaying());
			} else {
				// The reset path also redraws the rows so no row stays marked as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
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
	}

	/**
	 * <p>Stops blinking the current time and leaves it visible.</p>
	 */
	private void stopBlinking() {
		// Leaves the time visible so it does not stay hidden after a blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private SeekBar seekBar;

	/**
	 * -1 means no track was requested through the "AutoPlayTrack" extra.
	 */
	private int autoPlayTrack = -1;

	// Player actions
	/**
	 * Plays the specified track.
	 */
	private void playTrack(int index) {
		// The playlist index is set first so the service receives a list already pointing at the
		// chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so nothing plays before the adapter exists or when it
		// returns no item for the index.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);

			// Start from the beginning
			playerService.startIndex = 0;
			playerService.setAutoResume(false);

			// Start playing the track
			Intent playIntent = new Intent(playerService.getPlayAction(), null, Audio540196.this,
				playerService.getClass());
			playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes refreshPlaybackUi overwrite the title with the
			// new track's text.
			trackTitleView = null;
			// When not bound, the same play intent is used to bind, and onServiceConnected redraws
			// the controls once connected.
			if (!serviceBound) {
				// Bind to audio service
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Refresh the UI since the service is already bound. Otherwise it will happen in the ServiceConnection callback onServiceConnected().
				refreshPlaybackUi();
			}
		}
	}

	private void applyThemeColor(int color) {
		// Set theme colors
		if (color == -1) {
			// With -1, the primary color comes from the toolbar theme; if that theme attribute is
			// missing, primaryColor keeps its previous value.
			int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRef));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// The secondary color starts as the primary one and is derived from the theme when it
		// resolves; it tints only the shuffle and repeat indicators.
		secondaryColor = primaryColor;
		int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRef), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView previousButton = (ImageView) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}

	}

	// Additional methods
	/**
	 * Applies and saves a changed repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// Applies the mode to the service, the playlist and the indicator, then stores it under
		// "REPEAT_MODE" so currentRepeatMode returns it from then on.
		if (playerService != null) {
			playerService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		// commit writes synchronously, so the mode is stored before a toast is shown.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Applies and saves a changed shuffle mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		// Selecting SHUFFLE reshuffles this playlist on every call, even if it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist gets the same mode; when it matches this playlist it is not
		// shuffled a second time.
		Playlist serviceList = null;
		if (playerService != null) {
			serviceList = playerService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = true;
				if (playlist != null) {
					// Shuffle the service's playlist if it's not the same as the UI's playlist
					doShuffle = !serviceList.isSameAs(playlist);
				}
				if (doShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Gets the shuffle mode from settings.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		// A missing key reads as SEQUENTIAL, so null comes back only when there are no
		// preferences; a stored name that is not a constant makes valueOf throw.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Stored by setShuffleMode under "PLAYLIST_MODE".
			return Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		return null;
	}

	/**
	 * Gets the repeat mode from settings.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatMode);
		}
		return null;
	}

	/**
	 * Gets the preferences.
	 */
	private SharedPreferences getPrefs() {
		// A named file, separate from the getPreferences file that holds the list position and
		// player state.
		return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", MODE_PRIVATE);
	}

}
