/*
 * Shows one audio playlist with transport controls and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloaded copies. The playlist is either built
 * at once from resource arrays or requested from the Audio540176_PlaylistManager service, which
 * loads a saved JSON file or expands the list and answers with local broadcasts. Receivers
 * registered in onStart and removed in onStop feed service state into the seek bar, play and pause
 * buttons, status text and list rows. Each broadcast is used only while the service holds a list
 * that isSameAs this activity's. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the activity's playlist and the service. Context menu actions cover ringtone,
 * notification and alarm sounds (behind a storage and settings permission flow), sharing, cache
 * downloads and a track info dialog.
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
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus from PlaylistAdapter. Its fields are shared by lifecycle methods, the two
 * ServiceConnection callbacks, the broadcast receivers and CacheSyncTask. Many methods call
 * recyclerView.getAdapter() without a null check, so they depend on onCreate having set
 * recyclerView first.
 */
public class Audio540176 extends AndromoActivity implements
              View.OnClickListener,
              PlaylistAdapter.ItemClickListener,
              PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static, so every instance shares one checker; the only use shown is isParentReachable, which
     * passes it this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet looked up; onCreate fills it from AppDefaults.getAppNameId, and the share
     * paths use it to build a fallback label from the app name when a track gives no text.
     */
    int appNameId = -1;
    private int toolbarColor;

    // When requesting write storage or settings permissions, we need to remember those requests.
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist row for the pending request. It is set together with
     * pendingPermissionRequest and reset to -1 together with it on every finishing path, and
     * onActivityResult only retries when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so onCreate must have run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart only
     * creates one when the field is null, so a second onStart does not register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; its doInBackground reads this activity's fields through its
     * activity reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then only given new text, so a new message replaces the one on
     * screen instead of queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Tint for controls that are on; applyThemeColors replaces it with the toolbar foreground
     * color, and the shuffle and repeat indicators use it for SHUFFLE, ONE_TRACK and ALL_TRACKS.
     */
    private int colorActive = 0xDFFFFFFF;
    /**
     * Tint for indicators that are off (SEQUENTIAL, repeat OFF); applyThemeColors sets it from the
     * theme's secondary color, or to colorActive when no toolbar theme resolves.
     */
    private int colorInactive = 0xDFFFFFFF;

    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text passed to setStatusText. It is kept even when the view is missing, is compared
     * with the no_track string to decide whether newer service text may replace it, and is saved
     * in the instance bundle.
     */
    private String statusText;
    /**
     * Scroll offset of the track info dialog, saved in the bundle while the dialog shows and
     * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo, read by onPrepareDialog for dialog 2 and
     * carried through the instance bundle, so the dialog shows the same text after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; it gates filling in
     * onPrepareDialog and makes onCreate pass a saved-playlist max age of 0.
     */
    boolean trackInfoShowing;
    /**
     * The item whose info is being looked up. It is set by context menu group 6 before
     * showDialog(3), read by onPrepareDialog, cleared when a result or cancel arrives, and saved
     * as a parcelable so a lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL that isNewHtml treats as already failed; volatile, so every read sees the latest
     * write from any thread. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate from Playlist.isExpandable. When true, the list comes through the playlist
     * manager service, onStop saves it and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; if set, onServiceConnected or refreshPlaylistView starts track 0, and
     * both clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a configuration change retains state and false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh entry.
     * refreshInProgress records a refresh animation requested before the item existed, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    /**
     * True when the list can be refreshed (expandable); onCreateOptionsMenu removes the refresh
     * item when false.
     */
    private boolean refreshNeeded;

    /**
     * The list this activity shows. After reconciliation in onServiceConnected it may be the same
     * object the service plays.
     */
    private Playlist playlist;

    /**
     * Both service references come from the binder on connect and are not cleared on disconnect;
     * onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheRequest progressTimer;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested is true from the bindService call, so onStart and playTrackAt do not bind a
     * second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the result of bindService in onStart, so onStop only unbinds a binding that was
     * actually made.
     */
    private boolean cacheBound;

    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
     * found again in the current layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * All menu flags start true; each one gates adding its context menu entry and handling its
     * group in onContextItemSelected, and showShareAction keeps or removes the share action item.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick; stopBlinking forces the time visible but leaves this flag as it
     * was.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that constructs the activity, the main
     * thread, so posted runnables update views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is consumed once
     * both playlist and service exist, in onServiceConnected or refreshPlaylistView.
     */
    private int pendingAutoPlayTrack = -1;


    /**
     * On connect the service is taken from the binder, controls are refreshed, and then this
     * activity's list and the service's list are reconciled before any pending autoplay starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it compares the activity list with
            // whatever list the service held at connect time.
            updateSeekBarAndControls();

            // Start blinking if current playlist is paused
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // If we disconnected from service before, connect playlist to new service
            if (playlist != null && audioService != null) {
                // Later steps check audioService for null before use, so a binder whose reference
                // returns null only updates the controls and the mode indicators.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it adopts this activity's list. startIndex
                // is reset and auto-resume is switched off so the service does not resume a
                // previous position on its own.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    // The lists match, so the activity drops its own copy and shares the service's
                    // object; index and state changes the service makes then show in the adapter
                    // without copying.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }

                // A pending track is started only if the service is stopped, or paused on a
                // different list, so a same-list session is not cut off. Example:
                // pendingAutoPlayTrack 3 while the service plays this list, nothing starts and the
                // value still drops to -1, so it fires at most once.
                if (pendingAutoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike refreshPlaylistView, this path starts track 0 without checking the
                    // service's current state.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Called last because the effective modes fall back to the playlist or service when no
            // preferences are available, and both may have just changed.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared: audioService keeps its last reference and bindRequested
            // stays set, so onStart does not bind again while onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // cacheBound was already set from bindService's return in onStart; it is set again
            // here on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // These two calls run each time the cache service connects, in this order:
            // switchToFile with "audio_cache.dat", then requestMergeAndDelete with
            // "Audio540176_cache.dat".
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio540176_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only progressTimer is cleared; audioCacheService and cacheBound keep their values,
            // so onStop still calls unbindService.
            progressTimer = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The first tick hides the time because blinkVisible starts false, and ticks then
                // alternate hidden and shown. Without a cached currentTimeView the tick does
                // nothing.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update the seek bar with the service's playback position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the progress is still set to -1, which
                // SeekBar clamps to its minimum, and the time label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by whatever of artist, album and year
     * exist in parentheses, plus the URI for live streams, wrapped in the listening_to string.
     * Example: title Song, no artist, album LP, year 1999 gives "Song (LP, 1999)". An item with no
     * title falls back to its URI, and an item with neither returns an empty string so callers can
     * pick their own fallback.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;

            // Add any metadata to title
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder titleBuilder = new StringBuilder();
                    titleBuilder.append(title);
                    titleBuilder.append(" (");
                    if (haveArtist) {
                        titleBuilder.append(artist);
                        if (haveAlbum) {
                            titleBuilder.append(", ");
                            titleBuilder.append(album);
                        }
                        if (haveYear) {
                            titleBuilder.append(", ");
                            titleBuilder.append(year);
                        }
                    }
                    else if (haveAlbum) {
                        titleBuilder.append(album);
                        if (haveYear) {
                            titleBuilder.append(", ");
                            titleBuilder.append(year);
                        }
                    }
                    else if (haveYear)
                        titleBuilder.append(year);
                    titleBuilder.append(")");
                    title = titleBuilder.toString();
                }

                // Add URL if it's a stream
                if (item.type.isLiveStream())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                // File songs have title without URL
                else
                    text = title;
            }
            // Without a title, fall back to the URL
            else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }
        // The empty-string return lets the share menu substitute a label built from the app name.
        return text.length() > 0 ? getString(com.velvino.lguklaprojectoffln.R.string.listening_to, text) : "";
    }

    // Must be called from the UI thread
    private void showToast(final String toastText) {
        // Null or empty text shows nothing, so callers may pass an unset message.
        if (toastText == null || toastText.length() <= 0)
            return;
        if (toast == null) {
            // The toast is created with empty text and reused; setText then replaces the message
            // of the same toast on later calls.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed preference file name is used instead of getPreferences, so the REPEAT_MODE and
        // PLAYLIST_MODE keys do not depend on this class's name. The list position uses
        // getPreferences and so stays per activity.
        return this.getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields OFF through the default. A stored string that is not a RepeatMode
        // name makes valueOf throw IllegalArgumentException. A null prefs object returns null,
        // which is what sends getEffectiveRepeatMode to its fallbacks.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Saved preference first. Because a missing key already yields OFF, the playlist, the
        // service and the final OFF are reached only when no preferences object comes back.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same scheme as repeat mode: a missing key yields SEQUENTIAL, an unknown name makes
        // valueOf throw, and null prefs returns null.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Saved preference first; the playlist's and service's modes are only consulted when
        // preferences are unavailable.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Maps one of the three RingtoneManager type constants to its display name for toasts; any
     * other value throws, so callers must pass exactly those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.velvino.lguklaprojectoffln.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.velvino.lguklaprojectoffln.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.velvino.lguklaprojectoffln.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no user grant, so the check passes; on 23
        // and later the user must enable it for this app.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }
    private boolean hasTelephony() {
        // With no TelephonyManager the device is assumed to have telephony. PHONE_TYPE_NONE marks
        // a device with no voice radio, where the ringtone entry is hidden and setting a ringtone
        // is refused.
        boolean rc = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            rc = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return rc;
    }
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the context menu
     * groups. Without the storage permission the request is left open: either a rationale dialog
     * or the system prompt follows, and onRequestPermissionsResult finishes it using
     * pendingTrackIndex. With the permission the sound is set at once and the pending fields are
     * cleared.
     */
    private void requestWriteStorage(final int requestCode, final int trackIndex) {
        // Stored first so the dialog listener, onRequestPermissionsResult and onActivityResult can
        // all finish this request after control returns to the system.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // Request permission to write ringtones, as needed
        if (ContextCompat.checkSelfPermission(Audio540176.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.velvino.lguklaprojectoffln.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Data permission is required to write ringtones
                                    ActivityCompat.requestPermissions(Audio540176.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                } break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or any other button drops the pending request, so
                                    // a later result callback or settings return does not act on
                                    // it.
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without a button also drops the request.
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // Show permission request popup dialog
            else {
                // The requestCode comes back unchanged in onRequestPermissionsResult, whose switch
                // relies on it being 1, 2 or 3.
                ActivityCompat.requestPermissions(Audio540176.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
                // Leave request open until callback comes
                return;
            }
        }
        // Have permission, write ringtone
        switch (requestCode) {
            case 1: {
                // Permission is already held, so the same mapping as onRequestPermissionsResult
                // applies: code 1 ringtone, 2 notification, 3 alarm; other codes do nothing.
                Audio540176.this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            } break;
            case 2: {
                Audio540176.this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } break;
            case 3: {
                Audio540176.this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            } break;
            default: {
            } break;
        }
        // Cleared after acting directly, so a later return from the settings screen does not
        // repeat the action.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Used only when canWriteSettings is false. The user confirms, is sent to the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * rechecks the grant and continues with requestWriteStorage using the stored pending values.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.velvino.lguklaprojectoffln.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry rather than the general list.
                            intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                            startActivityForResult(intent, 50);
                            // After the settings screen returns, the pending request is retried in onActivityResult.
                        } break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void setStatusText(String text) {
        // Stored before the view lookup, so the text is saved in the bundle and used in later
        // comparisons even when the title view is not present.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(com.velvino.lguklaprojectoffln.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    private void setCurrentTimeText(String timeText) {
        // The time views are looked up once and cached until onStop clears them; without a view
        // the text is dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(com.velvino.lguklaprojectoffln.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(com.velvino.lguklaprojectoffln.R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Asks the playlist manager service to build the list from the four resource arrays and save
     * it to Audio540176_playlist.json. The answer arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540176_PlaylistManager.class);
        // The builder carries only identity and modes (id, source, current shuffle and repeat,
        // owner class); the tracks come from the resource array ids put in the intent.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio540176/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The descriptor is handed over through a static before startService, so the service can
        // read it when it handles the EXPAND action.
        Audio540176_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", com.velvino.lguklaprojectoffln.R.array.Audio540176_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", com.velvino.lguklaprojectoffln.R.array.Audio540176_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.velvino.lguklaprojectoffln.R.array.Audio540176_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.velvino.lguklaprojectoffln.R.array.Audio540176_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540176_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which this activity answers by expanding.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.action.LOAD", null, this, Audio540176_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540176_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * The current list is handed over through the same static as expansion, then the SAVE action
     * writes it to the same JSON file; the PLAYLIST_SAVED answer is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.action.SAVE", null, this, Audio540176_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540176_playlist.json");
        Audio540176_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so the
     * RecyclerView keeps one adapter. It then restores the saved scroll row and runs any pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.velvino.lguklaprojectoffln.R.layout.audio_list_row_audio540176));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Start a pending autoplay track if the service isn't busy with this playlist
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // A pending track plays only when the service is stopped, or paused on a different
                // list; a paused or playing session of this same list is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(pendingAutoPlayTrack);
                // The pending values are cleared only inside this block, so when the playlist or
                // service is still missing they stay for onServiceConnected to use.
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }
    private void restoreListPosition() {
        // Per-activity preferences; the default 0 is the top row when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0); // Start with top of file
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row plus the list's player state and current index. onPause
     * calls it, and so does a refresh, so the rebuilt list scrolls back to the same place.
     */
    private void saveListState() {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, for
            // example an empty list, so the top is stored instead.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list that isSameAs this one, whatever its playback
        // state, so paused and stopped sessions of this list also count.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Without a menu item the request is remembered in refreshInProgress, and onCreateOptionsMenu
     * expands the item once it exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }
    /**
     * Always clears refreshInProgress, so a later onCreateOptionsMenu does not restart an
     * animation that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    /**
     * Rebuilds the whole control area from the service. It looks the seek bar up every time
     * because onStop clears it. When the service is missing or holds another list, it shows a
     * disabled, zeroed idle state and rebinds the rows so no row appears active.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(com.velvino.lguklaprojectoffln.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(com.velvino.lguklaprojectoffln.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // Service text replaces the status only when none is set or it still reads
                // no_track, so text from a newer NOW_PLAYING broadcast or an error message is not
                // overwritten here.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(com.velvino.lguklaprojectoffln.R.string.no_track)))
                    setStatusText(audioService.getNowPlayingText());

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // -1 means the duration is unknown, as with a stream still loading, so 0:00 is
                // shown instead.
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                // Update the position every second while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // A new listener is attached on each refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seek on user input only
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            // Seeking only reaches the service when it holds this list; otherwise
                            // only the time label follows the drag.
                            audioService.seekTo(progress);
                        }
                        // Update the text in case we're paused (no position update)
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The final button state comes from the service's playing flag, gated again by
            // isCurrentPlaylistPlaying in updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service holds this list; in every other case
        // play is shown, so exactly one of the two found buttons is visible.
        boolean displayPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.play);
        if (playButton != null) {
            if (displayPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.pause);
        if (pauseButton != null) {
            if (displayPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void resetProgress() {
        // Cached lookup, unlike updateSeekBarAndControls which always looks the seek bar up again.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(com.velvino.lguklaprojectoffln.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // Started on Paused broadcasts and when a connection or load finds this list paused.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Does nothing before currentTimeView has been looked up; when it runs, it also leaves the
        // time visible even if a tick had just hidden it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * -1 means take the foreground from the toolbar theme's primary color; if no toolbar theme
     * resolves, colorActive keeps its previous value. colorInactive is derived after that, so it
     * always follows the final colorActive. onCreate calls this with -1, and onToolbarSwatchReady
     * calls it with the swatch's foreground.
     */
    private void applyThemeColors(int foregroundColor)
    {
        // -1 means: take the foreground color from the toolbar theme
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.velvino.lguklaprojectoffln.R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                colorActive = foregroundColor;
            }
        }
        else
            colorActive = foregroundColor;

        // Without a resolvable theme the inactive tint equals the active one, so on and off
        // indicators look the same.
        colorInactive = colorActive;
        int themeId = ThemeUtils.resolveResourceId(this, com.velvino.lguklaprojectoffln.R.attr.toolbar_theme);
        if (themeId != 0)
            colorInactive = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), colorActive);

        // Apply controls, shuffle/repeat row colors
        ImageView playView = (ImageView) findViewById(com.velvino.lguklaprojectoffln.R.id.play);
        if (playView != null)
            playView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(com.velvino.lguklaprojectoffln.R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(com.velvino.lguklaprojectoffln.R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(colorActive);
        TextView currentTime = (TextView) findViewById(com.velvino.lguklaprojectoffln.R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(colorActive);
        ImageView prevView = (ImageView) findViewById(com.velvino.lguklaprojectoffln.R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(com.velvino.lguklaprojectoffln.R.id.next);
        if (nextView != null)
            nextView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(com.velvino.lguklaprojectoffln.R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(com.velvino.lguklaprojectoffln.R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(com.velvino.lguklaprojectoffln.R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(colorActive);
    }

    /**
     * Registered for both the success and error actions of SetRingtoneService; it takes no action
     * on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs handling here
            if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns service broadcasts into UI changes for this activity's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that don't concern this playlist
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; a missing or unknown
                // value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Update copy of track title from service
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        // While preparing, the pause button is shown ahead of playback and the
                        // position resets to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } break;
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the status text when playback stops
                        if (statusText != null && !statusText.equals(getString(com.velvino.lguklaprojectoffln.R.string.no_track)))
                            setStatusText("");
                    } break;
                    case Playing: {
                        // A full refresh sets the new duration and starts the once-a-second
                        // progress loop.
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused playback blinks the current time until a later state stops it.
                        startBlinking();
                    } break;
                    default:
                        break;
                }

                // Rows are rebound after every state change, for each of the states above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service sends the position in the same units the seek bar max was set
                    // from, getDuration.
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped and the status is not no_track is blanked, matching the Stopped handling
                // above.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(com.velvino.lguklaprojectoffln.R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(com.velvino.lguklaprojectoffln.R.string.no_track)))
                    trackTitle = "";
                setStatusText(trackTitle);
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                // Error text replaces the status; a broadcast with no message changes nothing.
                if (status != null)
                    setStatusText(status);
            }
        }
    }

    /**
     * Has an empty onReceive, so any broadcast it is given is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is not connected or the name is empty; otherwise it checks
        // that the path the service maps the name to exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Synchronize playlist and cache metadata
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audio540176 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean notifyRequired = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Check all playlist tracks against our cache metadata
                boolean cachingEnabled = NetworkState.canUseCache();
                boolean autoCache = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // Get current item in playlist playing in service, if playlist currently playing
                    boolean currentServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no item here counts as the service's current one.
                    AudioItem serviceCurrentItem = currentServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked on each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUrl = item.uri;
                            boolean servicePlaylistItemMatches = item.matches(serviceCurrentItem);
                            // Check cache state and/or service state
                            if (activity.audioCacheService.hasItem(sourceUrl)) {
                                CacheItem metadataItem = activity.audioCacheService.getCacheItem(sourceUrl);
                                if (metadataItem.complete) {
                                    // Make sure our cached file exists and is complete
                                    if (!(cachingEnabled && activity.isCachedFilePresent(sourceUrl))) {
                                        activity.audioCacheService.setItemComplete(sourceUrl, false);
                                        notifyRequired = true;
                                    }
                                }
                                else if (metadataItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for cached item without valid cache file
                                    if (cachingEnabled && activity.isCachedFilePresent(sourceUrl))
                                        activity.audioCacheService.setItemComplete(sourceUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(sourceUrl, CacheItem.CacheState.NONE);
                                    notifyRequired = true;
                                }

                                CacheItem.CacheState state = metadataItem.state;
                                // Start downloading queued items
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable items that are not live streams are
                                    // downloaded, and only when NetworkState.canDownload allowed
                                    // it.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                // Items marked as playing that aren't playing in the service are stopped
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentServicePlaylist || !servicePlaylistItemMatches)) {
                                    activity.audioCacheService.setItemState(sourceUrl, CacheItem.CacheState.STOPPED);
                                    notifyRequired = true;
                                }
                            }

                            // Update playing or streaming status from service if playing current song
                            if (currentServicePlaylist && servicePlaylistItemMatches) {
                                if (activity.audioService.isPlaying())
                                    activity.audioCacheService.setItemState(sourceUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setItemState(sourceUrl, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                notifyRequired = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUrl = item.uri;
                            if (activity.audioCacheService.hasItem(sourceUrl)) {
                                CacheItem metadataItem = activity.audioCacheService.getCacheItem(sourceUrl);
                                if (metadataItem.complete) {
                                    // Make sure our cached file exists and is complete
                                    if (cachingEnabled && activity.isCachedFilePresent(sourceUrl))
                                        continue;
                                    activity.audioCacheService.setItemComplete(sourceUrl, false);
                                }
                                else {
                                    // Check for cached item without valid cache file
                                    if (metadataItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingEnabled && activity.isCachedFilePresent(sourceUrl))
                                        activity.audioCacheService.setItemComplete(sourceUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(sourceUrl, CacheItem.CacheState.NONE);
                                }
                                notifyRequired = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean as the AsyncTask result; onPostExecute unboxes it on the main
            // thread.
            return notifyRequired;
        }
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean notifyRequired = (Boolean) result;
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list view exists.
            if (!isCancelled() && notifyRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's answers to load, expand and save requests and to its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or
                // holds one that isSameAs the old list, and only then does the service get the new
                // list below.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The effective modes are read before replacing the list, because their fallbacks
                // use the current playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio540176_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager passes the result back through the same static used for
                    // requests; a null means there is nothing to apply.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh so the new list already carries the service's
                    // current index and player state when rows are bound.
                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();
                    // The loaded list, now carrying the current modes, is written back to the same
                    // JSON file.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    // Start blinking if current playlist is paused
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file (missing or older than the max age), so the list is built
                // from resources instead.
                expandPlaylist();
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio540176_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not a list came back, ending the animation started by
                // expandPlaylist.
                stopRefreshAnimation();
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusStr = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING stops the animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        } break;
                        default: break;
                    }
                }
            }
        }
    }

    // Hand a newly loaded playlist to the service, keeping the currently playing track selected
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // When the service plays a list that isSameAs the new one, the new list is pointed at the
        // service's current item: the old list's current index is kept if that slot still holds
        // the service's item, otherwise the item is searched for by equality and then by URI.
        // Example: the old index is -1 and the item is found at index 2 in the new list, so the
        // new list's current index becomes 2. If the service plays a different list, the method
        // returns without touching it.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                if (currentPlaylist != newPlaylist) {
                    // Leave the service alone if it's playing another playlist
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;

                    int currentlyPlayingIndex = currentPlaylist.getCurrentIndex();
                    // See if currently playing track index is in new playlist still
                    if (currentlyPlayingIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentlyPlayingIndex), audioService.getCurrentItem())) {
                        // Check for matching item in new list
                        AudioItem item = audioService.getCurrentItem();
                        // With no current item in the service, -1 fails isValidIndex below, so the
                        // new list keeps its own index.
                        if (item != null) {
                            // Try the item first, then its URL
                            currentlyPlayingIndex = newPlaylist.indexOf(item);
                            if (currentlyPlayingIndex == -1)
                                currentlyPlayingIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            currentlyPlayingIndex = -1;
                    }
                    // Set new playlist current item to match current item
                    if (newPlaylist.isValidIndex(currentlyPlayingIndex))
                        newPlaylist.setCurrentIndex(currentlyPlayingIndex);
                }

                // Apply current player state to new playlist
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both after reconciling and when the service had no list at all; in both
            // cases the service plays from the new list object.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the list's index, hands the list to the service and sends the play action with
     * TRACK_INDEX. The adapter must return an item for the index; without one, or without a
     * service, only the list's index changes. If no binding exists yet it binds with the same
     * intent, and onServiceConnected refreshes the controls; otherwise they refresh immediately.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-resume is turned off so the service plays the chosen track instead of resuming
            // a saved position.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next status update looks the title view up again.
            trackTitleView = null;

            // We may still need to bind if the service hasn't been started
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBarAndControls();
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, updates the indicator,
     * persists the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when it is not the same list as the
            // activity's, which the step above already shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    /**
     * Goes through the service's setter, then updates the activity's list and the indicator, and
     * persists the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and only takes the active tint; SEQUENTIAL and anything
     * else reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(com.velvino.lguklaprojectoffln.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    imageButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(com.velvino.lguklaprojectoffln.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active
     * tint, while OFF and unknown values use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(com.velvino.lguklaprojectoffln.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(com.velvino.lguklaprojectoffln.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(com.velvino.lguklaprojectoffln.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(com.velvino.lguklaprojectoffln.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.velvino.lguklaprojectoffln.R.attr.colorPrimary));
                    imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(com.velvino.lguklaprojectoffln.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and telephony
     * when the type is ringtone. Passing all of them starts SetRingtoneService with the item, the
     * list's folder and the type. Example: on a device without telephony a notification sound is
     * allowed, but a ringtone shows the wifi toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Ringtones are written to external storage
        if (!isExternalStorageMounted())
            Toast.makeText(this, getString(com.velvino.lguklaprojectoffln.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.type.isLiveStream())
                    Toast.makeText(this, getString(com.velvino.lguklaprojectoffln.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.velvino.lguklaprojectoffln.R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's list to the service and plays its current
                    // index (0 with no playlist), so pressing play here takes over a session from
                    // another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.velvino.lguklaprojectoffln.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.velvino.lguklaprojectoffln.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.velvino.lguklaprojectoffln.R.id.prev) {
                // Move to previous track or previous list item
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.velvino.lguklaprojectoffln.R.id.next) {
                // Move to next track or next list item
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL is passed as the reason, which is how a user skip is told apart
                        // from end-of-track advancing inside Playlist.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.velvino.lguklaprojectoffln.R.id.indicator_shuffle) {
                // Toggle shuffle state
                String message = null;
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button is a
                // two-way toggle.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(com.velvino.lguklaprojectoffln.R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(com.velvino.lguklaprojectoffln.R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            }
            else if (id == com.velvino.lguklaprojectoffln.R.id.indicator_repeat) {
                // Toggle repeat state
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                switch (repeatMode) {
                    case OFF: {
                        // Repeat single
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(com.velvino.lguklaprojectoffln.R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(com.velvino.lguklaprojectoffln.R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(com.velvino.lguklaprojectoffln.R.string.repeat_is_off));
                    } break;
                    default: break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // A negative index, such as RecyclerView's -1 for no position, is ignored.
        if (itemIndex < 0)
            return;
        playTrackAt(itemIndex);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu stuff
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, com.velvino.lguklaprojectoffln.R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(com.velvino.lguklaprojectoffln.R.string.audio_context_menu_title);
            // Ringtones only make sense with telephony
            if (showRingtoneMenu && hasTelephony())
                menu.add(1, position, 0, com.velvino.lguklaprojectoffln.R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, com.velvino.lguklaprojectoffln.R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, com.velvino.lguklaprojectoffln.R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, com.velvino.lguklaprojectoffln.R.string.audio_context_menu_share);
        }
    }
    /**
     * The item id is the playlist row position the menu was opened for, and the group id selects
     * the action. Groups 1 to 4 and 6 are the ones added in onCreateItemContextMenu. Returning true
     * marks the selection handled; unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int rowId = menuItem.getItemId();
        if (rowId != -1) {
            // Handle context menu action
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1: {
                    // When settings cannot be written yet, the settings grant comes first, then
                    // the storage permission, then setting the sound.
                    if (showRingtoneMenu) {
                        if (canWriteSettings())
                            requestWriteStorage(1, rowId);
                        else
                            requestWriteSettings(1, rowId);
                    }
                } break;
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings())
                            requestWriteStorage(2, rowId);
                        else
                            requestWriteSettings(2, rowId);
                    }
                } break;
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings())
                            requestWriteStorage(3, rowId);
                        else
                            requestWriteSettings(3, rowId);
                    }
                } break;
                case 4: {
                    if (showShareMenu) {
                        // Shares the row's label as plain text; a row with no usable text shares
                        // the listening_to string with the app name instead.
                        Intent intent = null;
                        Playlist theList = playlist;
                        if (theList != null) {
                            AudioItem audioItem = theList.getItem(rowId);
                            if (audioItem != null) {
                                String label = buildTrackLabel(audioItem);
                                if (label.length() == 0)
                                    label = getString(com.velvino.lguklaprojectoffln.R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, label);
                            }
                            else
                                Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                } break;
                // Builds a play intent for this row and wraps it in a PendingIntent, which is
                // handed to the cache service to start playback once the download is ready. Two
                // RequestCodes.next() values keep the play and reload PendingIntents apart, since
                // the system matches PendingIntents by request code and intent.
                case 11: // download, then autoplay
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(rowId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int intentId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            boolean restartCurrent = false;
                            String trackLabel = item.title;
                            Intent startIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", rowId);
                            startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540176_PlaylistManager.getActionPrefix());
                            if (trackLabel != null && !trackLabel.isEmpty())
                                startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", trackLabel);
                            // A second PendingIntent reloads Audio540176_playlist.json through the
                            // manager when the service needs the list.
                            Intent loadIntent = Audio540176_PlaylistManager.createLoadIntent(this, "Audio540176_playlist.json");
                            startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent onTrackPreparedIntent = PendingIntent.getService(this, intentId, startIntent, 0);
                            if (onTrackPreparedIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent carrying the autoplay
                                // PendingIntent.
                                if (audioCacheService != null)
                                    audioCacheService.requestDownload(item.uri, restartCurrent, true, onTrackPreparedIntent);
                                else {
                                    // Let the cache service download the file
                                    Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", onTrackPreparedIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                } break;
                case 12: // cache
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(rowId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Caches without autoplay, directly or through a DOWNLOAD intent when
                            // the service is not connected; live streams and non-downloadable
                            // items are skipped.
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(item.uri);
                            else {
                                Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                } break;
                case 13: // remove from cache
                {
                    // Needs a connected cache service; with none this entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(rowId);
                        if (item != null)
                            audioCacheService.deleteCached(item.uri);
                    }
                } break;
                case 14:
                case 15: {
                    playTrackAt(rowId);

                    buildEventName();
                    getActivityTitleForAnalytics();
                } break;
                // 16-18 act on the service only if this row is its current item
                case 16: // pause
                {
                    // Sends pause only when the service plays this list and this row is its
                    // current item, so pausing another row does not pause the track that is
                    // playing.
                    boolean isCurrentItem = false;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                        isCurrentItem = playlist.isCurrentIndex(rowId);
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 17: // stop
                {
                    // Same guard as pause: stop reaches the service only for this row while it is
                    // the current item of this list.
                    boolean isCurrentItem = false;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                        isCurrentItem = playlist.isCurrentIndex(rowId);
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 18: { // reset
                    if (audioService != null && playlist != null) {
                        boolean resetDone = false;
                        // The current row is sought back to 0 and its stored progress reset; any
                        // other row only has its stored progress set to 0, which needs the cache
                        // service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            int seekPosition = 0;
                            audioService.seekTo(seekPosition);

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(rowId), seekPosition);
                            resetDone = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(rowId), 0);
                            resetDone = true;
                        }

                        if (resetDone) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                } break;
                case 19: { // delete from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(rowId);
                        if (item != null) {
                            // Without a connected cache service a DELETE intent starts the service
                            // to remove the file.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteFile(item.uri);
                        }
                    }
                } break;
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(rowId);
                        if (item != null) {
                            // Stored before showDialog(3), because onPrepareDialog for the
                            // progress dialog reads pendingItem to start the lookup.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                } break;
                default: {
                    // Unknown groups go to the base class and return its result instead of true.
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true; // Handled context menu item selection
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, sets up the share action and keeps the refresh item only when
        // the list can be refreshed.
        boolean rc = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.velvino.lguklaprojectoffln.R.menu.audio_list_options_menu, menu);

        // Share action
        if (showShareAction) {
            MenuItem item = menu.findItem(com.velvino.lguklaprojectoffln.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.velvino.lguklaprojectoffln.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(com.velvino.lguklaprojectoffln.R.id.share);
        // Refresh action
        if (refreshNeeded) {
            // Keeps a handle so startRefreshAnimation can expand the item later; a refresh
            // requested before the menu existed is replayed here.
            refreshItem = menu.findItem(com.velvino.lguklaprojectoffln.R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        }
        else {
            // Cleared so later animation calls fall back to the refreshInProgress flag.
            refreshItem = null;
            menu.removeItem(com.velvino.lguklaprojectoffln.R.id.refresh);
        }

        rc = super.onCreateOptionsMenu(inflater, menu, false);
        return rc;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rc = false;
        switch (item.getItemId()) {
            case com.velvino.lguklaprojectoffln.R.id.goto_current_track: {
                // Always shows the no_current_track toast.
                Toast.makeText(this, com.velvino.lguklaprojectoffln.R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
            } break;
            case com.velvino.lguklaprojectoffln.R.id.refresh: {
                // Refresh playlist
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                rc = true;
            } break;
            case com.velvino.lguklaprojectoffln.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
            } break;
            case com.velvino.lguklaprojectoffln.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
            } break;
            case com.velvino.lguklaprojectoffln.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
            } break;
            case com.velvino.lguklaprojectoffln.R.id.share:
                {
                    String label = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(com.velvino.lguklaprojectoffln.R.string.no_track)))
                            label = getString(com.velvino.lguklaprojectoffln.R.string.listening_to, title);
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.type.isLiveStream()) {
                            if (label.length() > 0)
                                label += " ";
                            label += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                        label = buildTrackLabel(playlist.getCurrentItem());
                    if (label.length() == 0)
                        label = getString(com.velvino.lguklaprojectoffln.R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                    Intent commentShare = new Intent(Intent.ACTION_SEND);
                    commentShare.setType("text/plain");
                    commentShare.putExtra(Intent.EXTRA_TEXT, label);
                    startActivity(commentShare);
                    rc = true;
                }
                break;
            case com.velvino.lguklaprojectoffln.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            case com.velvino.lguklaprojectoffln.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case com.velvino.lguklaprojectoffln.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                rc = true;
            break;
            default:
                break;
        }
        return rc || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update current shuffle mode
        MenuItem shuffleModeMenu = menu.findItem(com.velvino.lguklaprojectoffln.R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int menuId = com.velvino.lguklaprojectoffln.R.id.shuffle_mode_on;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuId = com.velvino.lguklaprojectoffln.R.id.shuffle_mode_off;
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Update current repeat mode
        MenuItem repeatModeMenu = menu.findItem(com.velvino.lguklaprojectoffln.R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF and any unknown repeat mode check the "off" entry.
                int menuId = com.velvino.lguklaprojectoffln.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = com.velvino.lguklaprojectoffln.R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        menuId = com.velvino.lguklaprojectoffln.R.id.repeat_mode_all;
                    } break;
                    default: break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read only while the info dialog shows; otherwise the stored
        // trackInfoScrollY is not written to the bundle.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollLayout = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.scrollview);
            if (scrollLayout != null)
            {
                trackInfoScrollY = scrollLayout.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Saving refreshInProgress lets a rotation during a refresh restart the animation once the
        // new menu exists.
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the audio_main layout.
        setContentView(com.velvino.lguklaprojectoffln.R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.velvino.lguklaprojectoffln.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView
                    ).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear trackInfoShowing, so a later recreation
                            // does not reopen the dialog.
                            trackInfoShowing = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.velvino.lguklaprojectoffln.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel a running track info lookup
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Track info
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.velvino.lguklaprojectoffln.R.string.track_has_no_title));

                View header = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.artist_heading);
                View headerLine = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.artist_line);
                TextView subheader = (TextView) trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.artist_text);
                // Only show if we have something to show
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.VISIBLE);
                    if (subheader != null) {
                        subheader.setText(trackInfoArtist);
                        subheader.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.GONE);
                    if (subheader != null)
                        subheader.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.album_heading);
                headerLine = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.album_line);
                subheader = (TextView) trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.album_text);
                // Only show if we have something to show
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.VISIBLE);
                    if (subheader != null) {
                        subheader.setText(trackInfoAlbum);
                        subheader.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.GONE);
                    if (subheader != null)
                        subheader.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.year_heading);
                headerLine = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.year_line);
                subheader = (TextView) trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.year_text);
                // Only show if we have something to show
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.VISIBLE);
                    if (subheader != null) {
                        subheader.setText(trackInfoYear);
                        subheader.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.GONE);
                    if (subheader != null)
                        subheader.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.shoutcast_heading);
                headerLine = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.shoutcast_line);
                subheader = (TextView) trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.shoutcast_text);
                // Only show if we have something to show
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.VISIBLE);
                    if (subheader != null) {
                        subheader.setText(trackInfoShoutcast);
                        subheader.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.GONE);
                    if (subheader != null)
                        subheader.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.description_heading);
                headerLine = trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.description_text);
                // IFF nonempty, set content text
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position
                        final ScrollView scrollLayout = (ScrollView) trackInfoView.findViewById(com.velvino.lguklaprojectoffln.R.id.scrollview);
                        if (scrollLayout != null) {
                            // Posted so the scroll runs after layout; before layout the view has
                            // no content height to scroll within.
                            scrollLayout.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollLayout.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (headerLine != null)
                        headerLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) // Track info lookup
        {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are fetched with StreamInfoTask, but only if this URL is not the one
                // stored in lastBadHtml. Otherwise the info is shown straight away without online
                // data.
                if (item.type.isLiveStream()) {
                    // Stream metadata is only fetched if the page didn't fail before
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask downloader = new StreamInfoTask(new Audio540176_StreamInfoListener(this, item));
                        metadataTask = downloader;
                        downloader.execute(new String[]{ item.uri });
                        return;
                    }
                    // Only show current URL metadata
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                Audio540176_TrackInfoListener dataReceiver = new Audio540176_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask filePrescanTask = new AssetInfoTask(dataReceiver);
                    metadataTask = filePrescanTask;
                    try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets sit under the playlist folder when it is set. Example: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or null folder
                        // leaves "a.mp3".
                        path = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        filePrescanTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened clears the lookup and posts the fallback
                        // to the handler.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio540176_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask infoReceiverTask = new RemoteInfoTask(dataReceiver);
                metadataTask = infoReceiverTask;
                // Any item that is neither a live stream nor an asset is looked up by its URI with
                // RemoteInfoTask.
                infoReceiverTask.execute(new String[]{ item.uri });
                return;
            }

            // With no pending item there is nothing to look up, so the progress dialog is removed
            // and the user is told. The removal is posted rather than done inside onPrepareDialog.
            if (handler != null) {
                // With no pending item there is nothing to look up; the error runnable is posted
                // to the handler.
                handler.post(new Audio540176_TrackInfoErrorRunnable(this));
            }
        }
    }
    private static String buildEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDestroy()
    {
        // Stops a running lookup so its result does not arrive after the activity is gone;
        // unbinding is left to onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }
    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into contentAdLayout again when the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.velvino.lguklaprojectoffln.R.id.contentAdLayout));
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this stop is a configuration change with retained state; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onStart()
    {
        super.onStart();
        // Binds the audio service with a START intent unless a binding exists or is pending, binds
        // the cache service, registers the three receivers and shows the idle controls until the
        // connection arrives.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, which the senders' intents must also carry
            // to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540176.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Shows the disabled idle state until onServiceConnected refreshes the controls with real
        // service data.
        updateSeekBarAndControls();
    }
    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the list only when it is expandable and the manager is not already saving or
        // expanding, so it does not write over a save or an expansion still in progress.
        if (playlistExpandable && !Audio540176_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also when only requested, since bindService was already called and the
        // connection may still arrive.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause, so the list position and current track are stored before the
        // activity can be killed.
        saveListState();
        retainingInstance = false;
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        // -1 means no swatch color is available
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.velvino.lguklaprojectoffln.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.velvino.lguklaprojectoffln.R.string.Audio540176_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.velvino.lguklaprojectoffln.R.array.activity_000_classes);
    }
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.velvino.lguklaprojectoffln.R.string.Audio540176_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(com.velvino.lguklaprojectoffln.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.velvino.lguklaprojectoffln.R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id, which onToolbarSwatchReady
            // looks up as music_controls.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
                musicControls.setVisibility(View.GONE);
        }

        // Hook up playback control buttons to commands
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(com.velvino.lguklaprojectoffln.R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(com.velvino.lguklaprojectoffln.R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);

        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as restoring info, which makes the playlist load below
            // pass a max age of 0.
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && bundle == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, as after recreation mid-load, no
        // second request is sent; the activity waits for the broadcast and resumes the refresh
        // animation if it is expanding.
        if (!Audio540176_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.velvino.lguklaprojectoffln.R.array.Audio540176_track_types, com.velvino.lguklaprojectoffln.R.array.Audio540176_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The argument is the maximum age of a saved playlist
                loadPlaylistFile(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Without expansion the list is built synchronously from the four resource arrays,
                // with the current saved modes, and shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio540176/playlist_11";
                Playlist.PlaylistBuilder loaded = expander.fromResources(this, com.velvino.lguklaprojectoffln.R.array.Audio540176_track_files,
                        com.velvino.lguklaprojectoffln.R.array.Audio540176_track_titles,
                        com.velvino.lguklaprojectoffln.R.array.Audio540176_track_descriptions,
                        com.velvino.lguklaprojectoffln.R.array.Audio540176_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getEffectiveShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh launch the expandable and refresh flags are worked out here; after
            // recreation they were already restored from the bundle.
            if (bundle == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, com.velvino.lguklaprojectoffln.R.array.Audio540176_track_types, com.velvino.lguklaprojectoffln.R.array.Audio540176_track_files);

            if (Audio540176_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.velvino.lguklaprojectoffln.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded at creation.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * With real stream info, the title becomes the item title, a blank line and the current song;
     * the shoutcast text lists online status, listeners, peak, maximum and bitrate on separate
     * lines. Example: title Radio and song Tune give "Radio", an empty line, then "Tune". With no
     * info only the item title remains. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo results) {
        String shoutcastText;
        // The comparison with StreamInfo.empty() is by reference, so only that exact object counts
        // as no info.
        if (results != null && results != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = results.getSongTitle().length() > 0 ? item.title + newLine + newLine + results.getSongTitle() : item.title;

            StringBuilder buffer = new StringBuilder(getString(results.status != 0 ? com.velvino.lguklaprojectoffln.R.string.metadata_status_online : com.velvino.lguklaprojectoffln.R.string.metadata_status_offline));
            buffer.append(newLine);
            buffer.append(getString(com.velvino.lguklaprojectoffln.R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners));
            buffer.append(newLine);
            buffer.append(getString(com.velvino.lguklaprojectoffln.R.string.metadata_peak_listeners, results.peakListeners));
            buffer.append(newLine);
            buffer.append(getString(com.velvino.lguklaprojectoffln.R.string.metadata_max_listeners, results.maxListeners));
            buffer.append(newLine);
            buffer.append(getString(com.velvino.lguklaprojectoffln.R.string.metadata_bitrate, results.bitrate));
            shoutcastText = buffer.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { metadataTask = null; }
    void clearPendingInfoItem() { pendingItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * The task and pending item are cleared at once; the dialog swap is posted to the handler so
     * it runs on the main thread: the progress dialog is removed, the fields are filled, the
     * scroll resets and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo results) {
        metadataTask = null;
        pendingItem = null;

        // Make sure update occurs on main UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, results);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String page) {
        // False for null or for the URL stored in lastBadHtml.
        return page != null && !page.equals(lastBadHtml);
    }

    @Override
    protected void onRestart()
    {
        // For expandable lists only, the manager's last status decides: EXPANDED expands again,
        // SAVED reloads a file up to one day old (24*60*60*1000 = 86,400,000 ms, which fits in an
        // int), and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus currentStatus = Audio540176_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000); // Maximum age of one day
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the ringtone, notification or alarm sound for pendingTrackIndex when
        // the first result is granted; a cancelled request has empty arrays and sets nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        // Cleared on every result, granted or not, so a stale row is never reused.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. When the grant now holds, the
        // stored request continues with the storage permission step; otherwise it is dropped. The
        // case then falls through to the base class.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        requestWriteStorage(pendingPermissionRequest, pendingTrackIndex);
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            } // fall through
            default: super.onActivityResult(requestCode, resultCode, data); break;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers closing the dialog without either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
}
