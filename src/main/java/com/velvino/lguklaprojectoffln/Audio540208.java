/*
 * Runs a music screen: a list of audio tracks, a bottom bar with play, pause, previous, next,
 * seek, shuffle and repeat controls, and per-track context actions for ringtones, sharing, track
 * info and cache work. The playlist is either built from resource arrays in onCreate or loaded and
 * expanded through Audio540208_PlaylistManager, whose broadcasts swap it in and hand it to the
 * bound AudioService. onStart binds AudioService and AudioCacheService and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat choices persist in
 * SharedPreferences, and track info is fetched by background tasks whose results are posted back
 * through the handler.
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

import com.velvino.lguklaprojectoffln.Playlist.RepeatMode;
import com.velvino.lguklaprojectoffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the bottom-bar buttons, and as both the item-click and the
 * context-menu listener passed to PlaylistAdapter when refreshTrackList first creates the adapter.
 */
public class Audio540208 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs shown with showDialog. GET_TRACK_INFO shows an indeterminate
     * progress dialog while a lookup runs; TRACK_INFO shows the gathered fields. onCreateDialog
     * builds them and onPrepareDialog fills or starts them.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it. It stays
     * apart from the permission request codes 1 to 3, which are the ringtone action codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Key in the activity's own getPreferences file, not the SHARED_PREFS_NAME file, for the first
     * fully visible row, written by saveScrollPosition and read by restoreScrollPosition.
     */
    private static final String SAVED_CURRENT_LIST_INDEX = "listIndex";
    /**
     * Bundle keys for the track info dialog's content and scroll offset, written in
     * onSaveInstanceState and read back in onCreate so the dialog can be shown again after
     * recreation.
     */
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for a lookup still in progress, the uri remembered in lastBadHtml, and whether
     * the info dialog was open.
     */
    private static final String SAVED_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_7HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle key for the last text given to setTrackTitle; onCreate puts it straight back on the
     * title view.
     */
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Shared preferences file and keys for the shuffle and repeat modes. The values are enum
     * names, so renaming a ShuffleMode or RepeatMode constant makes valueOf fail on an older saved
     * value.
     */
    private static final String SHARED_PREFS_NAME = "com.velvino.lguklaprojectoffln.AudioActivity";
    private static final String SHARED_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SHARED_PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys that keep the refresh spinner request, whether the refresh menu item is wanted,
     * and whether the playlist can be expanded across recreation.
     */
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Id given to each playlist this activity builds, both the resource-built one in onCreate and
     * the empty one sent for expansion.
     */
    private static final String EXPANDED_PLAYLIST_NAME = "Audio540208/playlist_27";
    /**
     * File name passed to the playlist manager for LOAD, EXPAND and SAVE, and to createLoadIntent
     * for the download-then-play action.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio540208_playlist.json";
    /**
     * When the cache service connects it is switched to the shared file and asked to merge and
     * delete the file named by CACHE_FILE_NAME.
     */
    private static final String SHARED_CACHE_FILE_NAME = "audio_cache.dat";
    private static final String CACHE_FILE_NAME = "Audio540208_cache.dat";

    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Returns "audio_event": "Audio" lowercased to "audio" plus "_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Last toolbar color received in onToolbarSwatchReady other than -1; it paints the bottom bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after onStop unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the return value of bindService in onStart, so a failed bind leaves it false and the
     * next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onPrepareDialog applies it after
     * layout; showTrackInfo and updateTrackInfoViews reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Content of the track info dialog. onPrepareDialog hides any section whose field is null or
     * empty, and onSaveInstanceState saves all six.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context group 6 sets it; onPrepareDialog for
     * GET_TRACK_INFO starts the lookup from it; it is saved in the bundle while non-null so
     * onCreate knows a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * Lookup in progress. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * A uri for which isNewHtml returns false, so the stream lookup is skipped and empty info is
     * shown at once. Volatile, so a value written on another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the resource tracks need expansion. It decides
     * whether onRestart reloads or re-expands and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are present.
     * onServiceConnected and refreshTrackList consume it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh menu item, present only when needsRefresh is set while the options menu is built;
     * the spinner helpers expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner then. It is also saved in the bundle.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog should show content. Its OK button and cancel clear it, and
     * onCreate uses it to load the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest playbackHandle;
    /**
     * Views cached on first lookup. onStop drops seekBar and titleView so the next refresh finds
     * them again; playTrackAt also drops titleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it from AppDefaults.getAppNameId. It is passed to
     * AppDefaults.getAppName when share text falls back to the app name.
     */
    int colorTheme = -1;
    /**
     * Pending ringtone request: pendingPermRequest holds the action code 1, 2 or 3 and
     * pendingPermType the track position. -1 in either means nothing is pending, and every dialog
     * or result path resets both.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created once in showToast and reused, so each message replaces the text of the same Toast.
     */
    private Toast toast = null;
    // default colors until the toolbar theme has been resolved
    private int accentColor = -536870913;
    /**
     * accentColor tints the play, pause, previous and next buttons, the title and the time labels;
     * secondaryColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true when the connection arrives; bindRequested becomes true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still waiting for its connection is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries in the context menu and in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and shown as an action.
     */
    private boolean showShareOption = true;
    /**
     * Flipped on each blink tick; the tick shows the view when it is true and hides it when it is
     * false.
     */
    private boolean timeHintVisible = false;

    /**
     * Created with the activity on the UI thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to auto-play, read from the "AutoPlayTrack" intent extra on first creation only, with
     * -1 meaning none. The first of onServiceConnected and refreshTrackList to see both a playlist
     * and the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; setRingtoneFromItem needs
     * it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Connection for AudioService. Once connected, the local and service playlists are reconciled,
     * any pending auto-play runs, and the controls are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                final IBinder service) {

            // get the service from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before refreshSeekAndButtons so that later playTrackAt calls refresh the UI
            // instead of binding again.
            serviceBound = true;

            // refresh UI in case we didn't get updates
            refreshSeekAndButtons();
            // The receiver's Paused case may have fired while unbound, so blinking is restarted
            // here when the service is already paused on the local playlist.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeHint != null) {
                    // blink the time while paused
                    timeHint.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has a non-empty playlist that isSameAs the local one, the
                // activity adopts the service's instance so both share the current index and
                // order. If the service has none or an empty one, it is given the local playlist.
                // A service that holds a different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Each hand-over in this class resets startIndex to 0 and turns auto
                        // resume off in the same way.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play only starts when the service is stopped, or paused on a playlist that
                // is not this one, so a track already playing is never interrupted. autoPlayTrack
                // 2 with the service stopped plays index 2; with it playing, the request is
                // dropped. Both flags are cleared either way so it happens only once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike the autoPlayTrack branch, this path starts track 0 without checking
                    // the service state.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn because getShuffleMode and getRepeatMode may fall back to the service when
            // no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                final IBinder service) {

            // The binder exposes the service through serviceRef; binding here is asynchronous, so
            // cacheService stays null until this callback and the context actions use intents to
            // AudioCacheService until then.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Order matters: the shared cache file is selected first, then the file named by
            // CACHE_FILE_NAME is merged into it and deleted.
            cacheService.switchToFile(SHARED_CACHE_FILE_NAME);
            cacheService.requestMergeAndDelete(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only playbackHandle is cleared; cacheService and cacheBound keep their values.
            playbackHandle = null;
        }
    };

    // toggles the visibility of the current time on each tick
    private BlinkTimer timeHint = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick shows or hides the current time and then flips the flag. The flag starts
            // false, so the first tick hides the time, the second shows it, and so on.
            // showTimeHint stops the timer and leaves the time visible.
            if (currentTimeView != null) {
                if (timeHintVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHintVisible = !timeHintVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run re-posts itself on the seek bar
     * only when isPlaying is still true, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable seekRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the position is unknown and the label shows "0:00"; 65000 ms goes
                    // through TimeFormatter.format.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", album "A", no artist and year "2001" give
     * "Song (A, 2001)", and a remote item then gets a space and its path appended. With no title,
     * the path alone is used and is not appended a second time. A null item, or one with neither
     * title nor path, yields an empty string; any other text is passed through listening_to.
     */
    private String describeTrack(final AudioItem item) {

        // Starts empty so a null item, or one with neither title nor path, returns "" and callers
        // can fall back to the app name.
        String trackDesc = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                trackDesc = title;

                boolean hasAlbum = item.album != null
                        && item.album.length() > 0;
                boolean hasArtist = item.artist != null
                        && item.artist.length() > 0;
                boolean hasYear = item.year != null
                        && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDesc += " (";
                    // Only present parts go in, in the order album, artist, year, separated by ",
                    // ". With only artist "B" and year "1999", title "Song" gives "Song (B,
                    // 1999)"; with only a year it gives "Song (1999)".
                    if (hasAlbum) {
                        trackDesc += item.album;
                        if (hasArtist) {
                            trackDesc += ", " + item.artist;
                        }
                        if (hasYear) {
                            trackDesc += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        trackDesc += item.artist;
                        if (hasYear) {
                            trackDesc += ", " + item.year;
                        }
                    } else if (hasYear) {
                        trackDesc += item.year;
                    }
                    trackDesc += ")";
                }

                // Remote items get their path after the title text so the shared text carries the
                // link; local items never include their path when they have a title.
                if (item.isRemote()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            } else if (item.uri != null
                    && item.uri.length() > 0) {
                trackDesc = item.uri;
            }
        }

        // Empty stays empty so callers can detect "nothing to share" with a length check.
        trackDesc = trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";

        return trackDesc;
    }

    /**
     * Second step of setting a ringtone, after write-settings access is known to be granted. type
     * is the action code 1 (ringtone), 2 (notification) or 3 (alarm) and doubles as the permission
     * request code; position is the track index. Both are stored first so a later permission
     * result or dialog can finish or cancel the request.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermRequest = type;
        pendingPermType = position;
        // Without storage permission, the call either explains first in a dialog or asks straight
        // away. The answer arrives in onRequestPermissionsResult under request code type.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks for the permission, Cancel or dismissal forgets the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Installed on both buttons by showPermissionDialog, so the switch tells OK from
                // Cancel.
                DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{
                                    "android.permission.WRITE_EXTERNAL_STORAGE"};
                                // pendingPermRequest still holds type here, so the result comes
                                // back under the same 1 to 3 code.
                                ActivityCompat.requestPermissions(Audio540208.this,
                                        permissions, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clearing both makes a later permission result or settings return
                                // act on nothing.
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                };

                // Covers back press and tapping outside, which call neither button.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                };

                int resId = R.string.file_save_permission_request;
                String message = getString(resId);
                showPermissionDialog(message, positiveHandler, cancelHandler);
            } else {
                // Request code type lets onRequestPermissionsResult pick the ringtone kind; the
                // position stays in pendingPermType.
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this, permissions,
                        type);
            }
        } else {
            // request codes 1-3 map to ringtone types 1, 2 and 4
            switch (type) {
                // The three action codes map to RingtoneManager types; any other code does nothing
                // but still clears the pending values below.
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was handled at once, so nothing stays pending.
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * Sends LOAD to the playlist manager with the playlist file and a max age. The outcome arrives
     * through the manager broadcasts registered in onStart: PLAYLIST_LOADED swaps the playlist in
     * and PLAYLIST_NOT_LOADED falls back to expansion from resources.
     */
    private void loadPlaylistService(final long maxAge) {
        // load the saved playlist if it is not older than maxAge milliseconds
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.action.LOAD",
                null, this, Audio540208_PlaylistManager.class);
        // Intent extras carry only plain values; the playlist itself passes through the manager's
        // static current playlist.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The track info steps of the listener and fallback helpers: the finished lookup and its item are
     * forgotten, and the dialog opens scrolled to the top.
     */
    void clearTrackInfoViews() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The zero is applied when onPrepareDialog posts scrollTo(0, trackInfoScrollY) on the
     * description's scroll view.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item,
            final StreamInfo streamInfo) {
        // may be called from a background thread, post to UI thread
        metadataTask = null;
        // Both are cleared on the calling thread before posting, so onSaveInstanceState no longer
        // saves the item as a lookup in progress.
        pendingItem = null;
        // All view and dialog work goes into a runnable on handler, which was created on the UI
        // thread.
        if (handler != null) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely, so the next request
                    // builds a new one and onPrepareDialog starts a new lookup.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String shoutcastInfo;
                    // Both null and the value returned by StreamInfo.empty() mean no stream data;
                    // the comparison with empty() is by reference.
                    if (streamInfo != null
                            && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a current song the title becomes the item title, two line
                        // separators, then the song: title "Radio" and song "Tune" give "Radio", a
                        // blank line, "Tune". With an empty song it is the item title alone.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator
                                    + lineSeparator
                                    + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status chooses the online text; then come current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastInfo = getString((streamInfo.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so values from an earlier item don't
                    // linger; onPrepareDialog hides these empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the info view
                    // only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            };
            // If handler were null nothing would show, but it is a final field created with the
            // activity.
            handler.post(runnable);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, saves the mode and shows the optional toast. A null or empty toastMessage shows
     * nothing, as the menu items use.
     */
    private void setShuffleMode(ShuffleMode shuffleMode,
            String toastMessage) {

        // update the local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Choosing SEQUENTIAL only changes the mode; this code does not restore a previous
                // order.
                playlist.shuffle();
            }
        }
        // update the service's playlist
        Playlist servicePlaylist = (audioService != null) ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled on its own only when it is not already in the same
            // order as the local list; when the orders match, it is left as is, so the two stay
            // aligned.
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator is redrawn before saving, so it changes even if no preferences are
        // available.
        updateShuffleIndicator(shuffleMode);

        // save setting
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; loadShuffleModePref turns it back with valueOf.
                editor.putString(SHARED_PREFS_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode right after this call already
                // sees the new value.
                editor.commit();
            }
        }

        // show toast if provided
        if (toastMessage != null && toastMessage.length() > 0) {
            // onClick passes the shuffle-on or shuffle-off string; the options menu passes null.
            showToast(toastMessage);
        }
    }

    /**
     * Any mode other than SHUFFLE falls to the SEQUENTIAL drawing with secondaryColor; SHUFFLE
     * only retints the current drawable with accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gives the mode to the service and the local playlist, then redraws, saves and toasts just as
     * setShuffleMode does. Unlike shuffle, the service's playlist is not touched directly; the
     * service's own setRepeatMode gets it.
     */
    private void setRepeatMode(RepeatMode repeatMode,
            String toastMessage) {

        // update the playlists
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // save settings
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name for loadRepeatModePref.
                editor.putString(SHARED_PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // show toast if provided
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ in tint, secondaryColor for
     * OFF and accentColor for ALL_TRACKS; ONE_TRACK switches to the repeat-one drawable tinted
     * with accentColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One builder for both permission dialogs. The positive handler is set on both buttons and
     * tells them apart by which; the cancel listener handles back press and outside taps.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener positiveHandler,
            final DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, positiveHandler)
                .setNegativeButton(R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * play only counts while the service holds the local playlist, so the play button stays shown
     * when the service plays some other list. Exactly one of the two buttons is visible after each
     * call when both exist.
     */
    private void updatePlayPauseButtons(boolean play) {
        final boolean isPlaying = play && isCurrentPlaylistPlaying();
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
     * True for a non-null uri that differs from lastBadHtml. Null gives false; when lastBadHtml is
     * null every non-null uri gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a ringtone when this app may not write system settings. The action
     * code and position are stored, and OK opens the system screen for this package;
     * onActivityResult then checks access again and continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsThenSet(final int type, final int position) {
        pendingPermRequest = type;
        pendingPermType = position;
        DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        // REQUEST_WRITE_SETTINGS lets onActivityResult find this return.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                        break;
                }
            }
        };
        // Back press or an outside tap forgets the request just as Cancel does.
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        };
        int resId = R.string.write_settings_permission_request;
        String message = getString(resId);
        showPermissionDialog(message, positiveHandler, cancelHandler);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {

            // The Toast is created once with empty text and then reused with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the accent and secondary colors and tints the bottom-bar controls. -1 means derive the
     * accent from the primary color of the toolbar_theme attribute; any other value is used as the
     * accent directly.
     */
    private void applyToolbarColors(final int toolbarColor) {

        // get the accent color
        if (toolbarColor == -1) {
            // If toolbar_theme resolves to 0, accentColor keeps its previous value, the field
            // default on first use.
            int accentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (accentTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, accentTheme));
            }
        } else {
            this.accentColor = toolbarColor;
        }

        // get a neutral color reflecting the toolbar color
        this.secondaryColor = this.accentColor;
        // The secondary color starts equal to the accent and is replaced by one derived from the
        // toolbar theme and the accent whenever that theme resolves.
        int secondaryTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, secondaryTheme), this.accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get secondaryColor here; updateShuffleIndicator and updateRepeatIndicator
        // later switch them to accentColor when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Final step of setting a ringtone, notification or alarm sound. Checks run in order: storage
     * mounted, playlist present, position valid, item not a live stream, and for TYPE_RINGTONE a
     * device with telephony. Each failure shows its own long toast; success starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(final int position, final int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {
                // An invalid position gives a null item and the "could not get selected item"
                // toast instead of an exception.
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream cannot become a sound file, so the toast names the kind being
                    // set via getRingtoneTypeLabel.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds pass
                        // this check on any device.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The result comes back as RINGTONE_SET or ERROR, which
                        // SetRingtoneReceiver is registered for in onStart.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time label on first use and keeps it; a missing label makes the call do
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track: the playlist's current index moves to position, the item is read from the
     * adapter, and only if both the item and the service exist is the playlist handed over and a
     * play command with TRACK_INDEX sent. trackList must already be set, which onCreate does.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // get track used to start playback
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The adapter holds the same playlist, so the item matches the index set above; no adapter
        // gives null and nothing plays.
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The play action and service class come from the live service object, so the command
            // reaches the same service.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshSeekAndButtons take the title from the
            // service's now-playing text, since it rewrites the title whenever titleView is null.
            titleView = null;
            // When not yet bound, the same intent binds the service and onServiceConnected redraws
            // the UI; when bound, the UI is redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekAndButtons();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeLabel);
    }

    /**
     * Records the text in statusText even when the title view is missing, so later comparisons and
     * onSaveInstanceState still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist. An empty
     * playlist with this activity's id, modes and class name is published through the manager's
     * static setter first, and the intent carries the resource ids and file name. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void openPlaylistForExpansion() {
        final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540208_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the resource-built playlist in onCreate.
        builder.id = EXPANDED_PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The builder's playlist is handed over before startService, since only resource ids
        // travel in the intent.
        Audio540208_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540208_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540208_track_titles);
        intent.putExtra(
                "com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540208_track_descriptions);
        intent.putExtra(
                "com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540208_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Asks the manager to save the result to PLAYLIST_FILE_NAME after expanding.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress until the receiver stops it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list and runs a pending auto-play. With no list view it
     * does nothing at all.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        // The first call creates the adapter with this activity as its item-click and context-menu
        // listener; later calls only swap the playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540208));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved in onPause or before a refresh.
        restoreScrollPosition();
        // Auto-play needs both a playlist and the service; if the service is not connected yet,
        // the request stays set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Starts only when the service is stopped, or paused on another playlist, then clears
            // the request either way. autoPlayTrack 4 while the service plays this list is dropped
            // without playing.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Here, unlike in onServiceConnected, autoPlayPending is also held back while the
                // service is busy with this list.
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private shared preferences file named by SHARED_PREFS_NAME, shared by all instances of this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * loadRepeatModePref returns non-null whenever preferences exist, since it defaults to OFF, so
     * the playlist and service are consulted only when getSharedPreferences returns null. Example:
     * nothing saved gives OFF even if the playlist holds ALL_TRACKS.
     */
    private RepeatMode getRepeatMode() {

        // use the saved setting first
        RepeatMode repeatMode = loadRepeatModePref();
        // Order of fallbacks: local playlist, then service, then OFF.
        if (repeatMode == null) {
            // use current playlist if there
            repeatMode = (playlist != null) ? playlist.repeatMode
                    : ((audioService != null) ? audioService.getRepeatMode()
                    : RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: with preferences present, an unsaved mode reads as SEQUENTIAL
     * and the playlist or service is not asked.
     */
    private ShuffleMode getShuffleMode() {

        // use the saved setting first
        ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            // use current playlist if there
            shuffleMode = (playlist != null) ? playlist.shuffleMode
                    : ((audioService != null) ? audioService.getShuffleMode()
                    : ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private RepeatMode loadRepeatModePref() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null) ? RepeatMode.valueOf(prefs.getString(
                SHARED_PREFS_REPEAT_MODE, RepeatMode.OFF.name())) : null;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is saved; valueOf throws on a name that is no
     * ShuffleMode constant.
     */
    private ShuffleMode loadShuffleModePref() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null) ? ShuffleMode.valueOf(prefs.getString(
                SHARED_PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the row index from the activity's own preferences; 0 when none is saved, so a first
     * visit starts at the top.
     */
    private void restoreScrollPosition() {
        final SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int savedLine = savedState
                    .getInt(SAVED_CURRENT_LIST_INDEX, 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(savedLine);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state name and current index
     * under "playerState" and "currentTrack". Nothing is written without a layout manager.
     */
    private void saveScrollPosition() {
        // save scroll position and player info
        if (listLayoutManager != null) {
            // -1 comes back when no row is fully visible, for example one very tall row, and is
            // stored as 0.
            int listIndex = listLayoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor prefs = savedState.edit();
                if (prefs != null) {
                    prefs.putInt(SAVED_CURRENT_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // Saved only when a playlist exists; the scroll index is saved either way.
                        prefs.putString("playerState", playlist.playerState.name());
                        prefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefs.commit();
                }
            }
        }
    }

    /**
     * True whenever the service is known and holds a playlist that isSameAs the local one,
     * whatever its playback state; paused and stopped count too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist
                .isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false, which hides the ringtone entry and blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is
     * remembered and onCreateOptionsMenu calls this again once the item is found.
     */
    void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // start once the menu item is available
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always drops a remembered request, so a
     * later menu build does not start it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
     * seek bar is looked up again on every call; without it nothing is updated, the buttons
     * included.
     */
    private void refreshSeekAndButtons() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only when the service holds the local playlist do the bar and labels follow it;
            // otherwise the idle state below is shown.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Until the service has a track, the bar stays at 0 and max is not changed.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was not cached,
                    // nothing was set yet, or it shows no_track, so an error message set by the
                    // receiver is not overwritten.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // -1 means no position yet: progress 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    String durationText;
                    // -1 means the duration is unknown and shows as "0:00"; 185000 ms would be
                    // passed to TimeFormatter.format.
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    // Starts the one-second polling loop, which stops itself once the service is
                    // no longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    // not prepared yet
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only drags by the user seek; progress set by code arrives with fromUser
                        // false. The label follows the drag even when the service holds another
                        // playlist, but only the current playlist seeks.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reads isPlaying, so Preparing or Paused show the play button here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and zeroed, times "0:00", the no_track title, and the
                // blink stopped so the time stays visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // stop blinking and show the time
                showTimeHint();

                // Rows are redrawn so no track stays shown as active; trackList must already
                // exist.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the local playlist through the manager's static setter and starts SAVE with the
     * file name; only the name travels in the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.action.SAVE",
                null, this, Audio540208_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio540208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink timer is stopped and the time shown only when the current-time view has been
     * found.
     */
    private void showTimeHint() {
        if (timeHint != null) {
            if (currentTimeView != null) {
                timeHint.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // hands the new playlist to the service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very object there is nothing to relocate,
                // and only the player state is copied.
                if (servicePlaylist != newPlaylist) {
                    // A service busy with another playlist is left untouched and keeps its own
                    // list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // the service is playing a different playlist
                        return;
                    }
                    // The service's current index is reused as is when the item at that index is
                    // the one the service reports as current. Otherwise the service's item is
                    // searched in the new list, first as an item, then by uri. Example: index 3
                    // matching gives current index 3 in the new list.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // indexOf returns -1 when the item is not found, which leads to the
                            // uri search.
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            // relocate based on the path
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // With no current item in the service, the selection of the new list
                            // is not moved.
                            trackIndex = -1;
                        }
                    }
                    // move selection to track in new playlist
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Guards against -1 or an index beyond the new list's size.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list carries the service's playback state, so rows draw the right play
                // or pause state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no playlist and after a match, so the service ends
            // up with the new list in both cases.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A row tap plays that row's track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The item id carries the track position and the group id the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * decodes. An invalid position or missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is only offered when the item exists to look it up.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Offered only on devices that report telephony, matching the check in
            // setRingtoneFromItem.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also read by the click, refresh and download paths next to buildEventName.
        return getString(R.string.Audio540208_activity_title);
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
        // Parent activities this one may go up to, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. With access granted and a request
     * pending, it continues with setRingtoneWithPermission, which may then ask for storage
     * permission; without access the request is forgotten. Every result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; a cancelled dialog reset them to -1.
                if (pendingPermRequest != -1 && pendingPermType != -1) {
                    setRingtoneWithPermission(pendingPermRequest,
                            pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        // Forwarded for every request code, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the options menu. Share is forced to always show as an action with its icon, or
     * removed when sharing is off. Refresh stays only when the playlist can be expanded, and then
     * a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set or cleared here so the spinner helpers never work on an item that
        // was removed.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Bottom-bar clicks. Play, pause and stop send commands to the service and need it connected;
     * previous and next go through the service only when it holds the local playlist, otherwise
     * they move the local selection. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local playlist is handed over first so play always plays from this list,
                    // even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The playlist's current index picks the track; with no playlist, index 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop need the service; a tap before the connection does nothing.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service moves to the previous track itself; it then reports the change
                // through its broadcasts.
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this list, only the selection moves and the rows are
                    // redrawn; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL marks a user-driven move, as opposed to one at the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from preferences first; SEQUENTIAL turns on shuffle, any
                // other mode turns it off.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String toast = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, toast);
                } else {
                    String toast = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, toast);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Long-press menu actions. The group id chooses the action and the item id is the track
     * position. Ringtone-type actions first make sure settings can be written, share builds a text
     * intent, and groups 11 to 19 cover download, play, pause, stop, rewind, delete and cancel
     * work on the chosen track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // the item id holds the track position, the group id the action
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track position and goes to super.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only stores the item and opens the progress dialog; onPrepareDialog starts the
        // lookup from pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackPicked = playlist.getItem(trackIndex);
                if (trackPicked != null) {
                    pendingItem = trackPicked;
                    showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }
        } else {
            switch (groupId) {
                case 1:
                    if (allowRingtone) {
                        // With write-settings access, the storage-permission step runs next;
                        // without it, the settings screen is offered first and onActivityResult
                        // resumes.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        final Intent sendIntent;
                        if (playlist != null) {
                            AudioItem trackPicked = playlist.getItem(trackIndex);
                            if (trackPicked != null) {
                                // describeTrack returns "" for an item with neither title nor
                                // path, which falls back to "listening to" the app name.
                                String text = describeTrack(trackPicked);
                                if (text.length() == 0) {
                                    String name = AppDefaults.getAppName(this, colorTheme);
                                    text = getString(R.string.listening_to, name);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                sendIntent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            sendIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Cache and playback actions on the chosen track.
                        case 12:
                            // download the track without playing it
                            if (playlist != null) {
                                AudioItem trackPicked = playlist.getItem(trackIndex);
                                // Only downloadable items that are not live streams are
                                // downloaded; anything else is ignored quietly.
                                if (trackPicked != null && trackPicked.isDownloadable()
                                        && !trackPicked.type.isLiveStream()) {
                                    // A connected cache service is called directly; otherwise
                                    // AudioCacheService gets a DOWNLOAD intent with AUTOPLAY
                                    // false.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(trackPicked.uri);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                                trackPicked.uri);
                                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        // Download, then play: a PendingIntent to AudioService's PLAY action is
                        // built and handed to the cache service, which can fire it once the file
                        // is ready.
                        case 11:
                            // download the track and play it when done
                            if (playlist != null) {
                                AudioItem trackPicked = playlist.getItem(trackIndex);
                                if (trackPicked != null && trackPicked.isDownloadable()
                                        && !trackPicked.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next, one here and one for the load intent
                                    // below.
                                    int requestCode = RequestCodes.next();

                                    // intent that starts playing the selected track
                                    Playlist requestPlaylist = playlist;
                                    final String title = trackPicked.title;
                                    // The extras name the track index, playlist id, manager action
                                    // prefix and, when present, the title, so the service can find
                                    // the track without this activity.
                                    final Intent playbackIntent = new Intent(
                                            "com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                            null, this,
                                            AudioService.class);
                                    playbackIntent.putExtra(
                                            "com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                                            trackIndex);
                                    playbackIntent.putExtra(
                                            "com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE",
                                            0);
                                    if (requestPlaylist != null) {
                                        playbackIntent.putExtra(
                                                "com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                                requestPlaylist.id);
                                    }
                                    // The prefix lets the service address this activity's playlist
                                    // manager.
                                    playbackIntent.putExtra(
                                            "com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio540208_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playbackIntent.putExtra(
                                                "com.velvino.lguklaprojectoffln.extra.TITLE",
                                                title);
                                    }

                                    // lets the service reload the playlist before playback
                                    Intent loadIntent = Audio540208_PlaylistManager
                                            .createLoadIntent(this, PLAYLIST_FILE_NAME);
                                    // A nested PendingIntent with the manager's LOAD intent, so
                                    // the service can reload the saved playlist before playing.
                                    playbackIntent.putExtra(
                                            "com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    // Flags 0 create or reuse a PendingIntent for this request
                                    // code.
                                    PendingIntent playbackPendingIntent = PendingIntent
                                            .getService(this, requestCode, playbackIntent, 0);
                                    if (playbackPendingIntent != null) {
                                        // Same split as group 12: bound service call or DOWNLOAD
                                        // intent, here with AUTOPLAY true and the PendingIntent
                                        // attached.
                                        if (cacheService != null) {
                                            cacheService.requestDownload(trackPicked.uri, false, true,
                                                    playbackPendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent(
                                                    "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra(
                                                    "com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                                    trackPicked.uri);
                                            downloadIntent.putExtra(
                                                    "com.velvino.lguklaprojectoffln.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
                                                    playbackPendingIntent);
                                            startService(downloadIntent);
                                        }
                                        buildEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Both groups simply play the track at this position.
                        case 14:
                        case 15:
                            playTrackAt(trackIndex);
                            buildEventName();
                            getActivityTitleForAnalytics();
                            break;
                        // Pause only when the service holds the local playlist and this track is
                        // its current one; other tracks are ignored.
                        case 16:
                            if (audioService != null) {
                                // isCurrentIndex limits the command to the track the playlist is
                                // on.
                                if (playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null) {
                                if (playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                }
                            }
                            break;
                        case 18:
                            // rewind the track to the start
                            if (audioService != null && playlist != null) {
                                // Rewinding the current track seeks the service to 0 and resets
                                // the stored progress; for any other track only the stored
                                // progress is reset, which needs the cache service.
                                boolean handledReset = false;
                                if (playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                    }
                                    handledReset = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                    handledReset = true;
                                }
                                // Rows are redrawn only when something was reset.
                                if (handledReset) {
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // delete the cached file
                            AudioItem trackPicked;
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent to AudioCacheService when not connected.
                            if (playlist != null
                                    && (trackPicked = playlist.getItem(trackIndex)) != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(trackPicked.uri);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                            trackPicked.uri);
                                    startService(intent);
                                }
                            }
                            break;
                        // Cancelling a download needs the bound service; there is no intent
                        // fallback.
                        case 13:
                            // stop downloading the track
                            if (playlist != null && cacheService != null) {
                                AudioItem track = playlist.getItem(trackIndex);
                                if (track != null) {
                                    cacheService.cancelDownload(track.uri);
                                }
                            }
                            break;
                        // Unknown groups go to super.
                        default:
                            handled = super.onContextItemSelected(item);
                            break;
                    }
            }
        }
        return handled;
    }

    /**
     * Sets up the screen: the music controls are inflated, buttons wired, the list and its layout
     * manager set, saved state restored, and the playlist obtained. A playlist that can be
     * expanded is requested from the manager; otherwise it is built from resource arrays and shown
     * at once. Colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only: the receivers registered in onStart do not see broadcasts from
        // other apps.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540208_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id.
            musicStub.setInflatedId(View.NO_ID);
            View playback = musicStub.inflate();
            // If inflation gave no view the stub is hidden.
            if (playback == null) {
                musicStub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        // The same variable is reused for the repeat indicator, which shares the click listener.
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // The layout must contain this view: the next line uses it without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list itself.
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Filled only once, since the field starts at -1.
        if (colorTheme == -1) {
            colorTheme = AppDefaults.getAppNameId(this);
        }

        // Set when a lookup was running at save time, which makes the playlist load below use a
        // max age of 0.
        boolean haveShowingTrackInfo = false;
        // track info
        if (savedInstanceState != null) {

            // Restores the dialog flags and content so onPrepareDialog can show the dialog again.
            showingTrackInfo = savedInstanceState
                    .getBoolean(SAVED_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState
                    .getString(SAVED_LAST_BAD_7HTML);
            pendingItem = savedInstanceState
                    .getParcelable(SAVED_GETTING_TRACK_INFO_ITEM);
            if (pendingItem != null) {
                haveShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // The title is shown at once rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner request, refresh item and expandability carry over, which matters when the
            // manager is still busy and they are not recomputed below.
            refreshSpinning = savedInstanceState
                    .getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState
                    .getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreation does not replay the
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; nothing in onCreate sets it again.
        autoPlayPending = false;

        // If the manager is loading or expanding, its result broadcast will bring the playlist, so
        // no new request is made.
        if (!Audio540208_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(
                            this,
                            R.array.Audio540208_track_types,
                            R.array.Audio540208_track_files
                    );
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu.
                needsRefresh = true;
                // don't use a saved playlist while track info is shown, otherwise accept one up to a day old
                long maxAge = (showingTrackInfo || haveShowingTrackInfo) ? 0
                        : 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylistService(maxAge);
            } else {
                // Tracks that need no expansion are read straight from the four resource arrays,
                // with the same id, modes and owner class as an expanded playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = EXPANDED_PLAYLIST_NAME;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio540208_track_files,
                        R.array.Audio540208_track_titles,
                        R.array.Audio540208_track_descriptions,
                        R.array.Audio540208_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                // Creates the adapter and runs any auto-play that can run now.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the saved values are kept.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540208_track_types,
                        R.array.Audio540208_track_files);
            }
            // The spinner is restored while the manager expands.
            if (Audio540208_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the same banner slot again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize display rotation
        WindowManager winmgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay may give null; then the rotation stays -1.
        Display display = winmgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set the color
        applyToolbarColors(-1);
    }

    /**
     * Builds each managed dialog once. TRACK_INFO keeps its inflated view in trackInfoView for
     * onPrepareDialog; GET_TRACK_INFO is an indeterminate progress dialog whose cancel stops the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(Audio540208.this);
                // The null parent means the view's layout params come from the dialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio540208.this).setView(trackInfoView).setPositiveButton(R.string.ok, 
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel stops the dialog from being
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(Audio540208.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel only acts while a lookup runs: the task is interrupted, the item
                // forgotten and the dialog removed, so the next request starts fresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                // Other ids are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup with interruption and drops the item and service reference.
     * Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Most cases set handled, and anything not handled goes to super; the
     * shuffle items do not set handled, so they reach super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // Only shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row first so refreshTrackList can return to it after expansion.
                saveScrollPosition();
                openPlaylistForExpansion();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                String description = "";
                // The service's now-playing text wins when it has a track, though not necessarily
                // one from this playlist. A text equal to no_track counts as empty.
                if (audioService != null && audioService.hasTrack()) {
                    // get track title from service
                    description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, description);
                    } else {
                        description = "";
                    }
                    AudioItem track = audioService.getCurrentItem();
                    // Remote tracks get their uri appended, as describeTrack does.
                    if (track != null && track.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without the service, the local current track is described; -1 means no
                    // current track and leaves the text empty.
                    description = describeTrack(playlist.getCurrentItem());
                }
                message = description;
                // An empty text falls back to "listening to" the app name, so the share intent is
                // never empty.
                if (message.length() == 0) {
                    String name = AppDefaults.getAppName(this, colorTheme);
                    message = getString(R.string.listening_to, name);
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; without one they stay unhandled and
                // go to super.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Marked handled even without the service.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // super is asked only when no case handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes, so they show the
     * current choice each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        MenuItem selectedItem;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int selectedId;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }
                selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedId;
                RepeatMode repeatMode = getRepeatMode();

                // Starts at the off entry so an unknown mode checks "off".
                selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row each time the screen loses focus.
        saveScrollPosition();

        // Reset here so retainingConfig is true only between a retain call and the next pause.
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For TRACK_INFO it fills the view from the
     * trackInfo fields; for GET_TRACK_INFO it starts the right background lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    trackView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a divider and a text that are shown together with
                // content or hidden together. Artist, album, year, shoutcast and description
                // follow this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // set content
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide content
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // set content
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide content
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // set content
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide content
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // set content
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide content
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // set content
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once could be cut short by the old content height.
                            scrollview.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // hide content
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Without pendingItem, for example when recreation restored no item, an error runnable
            // is posted instead of starting a lookup.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // live stream, read the stream metadata unless it failed before
                    if (isNewHtml(item.uri)) {
                        // Live stream lookup; the listener gets the result and the task is kept in
                        // metadataTask so cancel can reach it.
                        this.pendingItem = item;

                        Audio540208_StreamInfoListener streamInfoCallback = new Audio540208_StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // A uri equal to lastBadHtml is not fetched again; empty info is shown
                        // straight away.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Audio540208_TrackInfoListener callback = new Audio540208_TrackInfoListener(this, item);
                    // Files bundled as assets are opened through the AssetManager; anything else
                    // goes to RemoteInfoTask with its uri.
                    if (item.isAsset()) {
                        // asset item
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A null or empty folder means the assets root. Folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset, and for an asset
                            // stored compressed.
                            assetInfoTask.execute(this.getAssets().openFd(fileName));
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // On failure the lookup is dropped and a fallback runnable is posted
                            // to show what the item itself carries.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Runnable runnable = new Audio540208_TrackInfoFallback(this, item);
                                handler.post(runnable);
                            }
                        }
                    } else {
                        // Non-asset tracks are read by their uri.
                        RemoteInfoTask remotefileInfoTask = new RemoteInfoTask(callback);
                        metadataTask = remotefileInfoTask;
                        remotefileInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    Runnable runnable = new Audio540208_TrackInfoErrorRunnable(this);
                    handler.post(runnable);
                }
            }
        }
    }

    /**
     * Finishes a storage permission request. The request code is the action code from
     * setRingtoneWithPermission and pendingPermType holds the track position. Empty grantResults,
     * which happen when the request is interrupted, count as denied. Both pending values are
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes this class does not use go to super.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. An EXPANDED status re-expands from
        // resources; a SAVED one reloads the saved file if it is under a day old.
        if (playlistExpandable) {
            // Refreshes the ads when returning to the screen.
            AdManager.refresh();
            PlaylistStatus status = Audio540208_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                openPlaylistForExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                // load the saved playlist if not older than a day
                loadPlaylistService(86400000L);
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
        // Set on a configuration change that retains an instance; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a lookup runs, so onCreate can tell a running lookup from a
        // finished one.
        if (pendingItem != null) {
            // save info for getting track info
            bundle.putParcelable(SAVED_GETTING_TRACK_INFO_ITEM, pendingItem);
        }
        // Saved even when null; onCreate reads null back.
        bundle.putString(SAVED_LAST_BAD_7HTML, lastBadHtml);
        bundle.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is taken only while the dialog is shown. Otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // Keeps a spinner request that came before the menu existed.
        bundle.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY,
                refreshSpinning);
        bundle.putBoolean(SAVED_NEED_REFRESH_ACTION, needsRefresh);
        bundle.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the three receivers, each only when not already done, then
     * redraws the controls. Until the connection arrives, the redraw uses whatever audioService
     * holds, null on first start.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start so a changed preference applies on return.
        playbackMode = PodcastPreferences
                .getPlayerType(this);

        // The START action with PLAYER_TYPE 0 binds the audio service; bindRequested stops a
        // second bind until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The return value is kept; false means the cache service could not be bound and the next
        // onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Service broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // The receivers are registered with the local broadcast manager only, and unregistered
            // in onStop.
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws now so the screen does not keep stale values from before the stop.
        refreshSeekAndButtons();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, cancels the cache task, unbinds
     * both services and unregisters all receivers. The cached title view and seek bar are then
     * dropped, and the spinner and blink are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save while the manager is itself saving or expanding.
        if (playlistExpandable) {
            if (!Audio540208_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested covers a bind whose connection has not arrived yet, so it is also undone.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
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
        // Dropping the title view makes the next refreshSeekAndButtons take the title from the
        // service again.
        titleView = null;
        seekBar = null;
        // Also forgets any remembered spinner request.
        stopRefreshSpinner();
        showTimeHint();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int saveColor) {
        // set the toolbar color
        if (toolbarColor != -1) {
            // -1 means no toolbar color; then the bottom bar keeps its background.
            this.toolbarColor = toolbarColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(this.toolbarColor);
            }
        }

        // saveColor of -1 makes applyToolbarColors derive the accent from the toolbar theme.
        applyToolbarColors(saveColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it
     * takes no UI action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the bottom bar and list, but only while the
     * service holds the local playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // Broadcasts about any other playlist are dropped, so the bar keeps the idle view
            // drawn for it.
            if (!isCurrentPlaylistPlaying()) {
                // ignore broadcasts for other playlists
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException on a state name that is no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and a zeroed time with the blink stopped,
                    // before the track can play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeHint();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being zeroed.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeHint();
                        // The title is cleared unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh sets the duration and restarts the one-second polling
                        // loop.
                        refreshSeekAndButtons();
                        updatePlayPauseButtons(true);
                        showTimeHint();
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeHint != null) {
                            // blink the time while paused
                            timeHint.start();
                        }
                        break;
                }
                // Every state change redraws the rows so the playing track's row shows the new
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not known; both the bar and
                // the label follow the extra.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra(
                                    "com.velvino.lguklaprojectoffln.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent
                        .getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped, unless the title shows
                // no_track; empty or missing text shows no_track.
                if (title != null && title.length() != 0) {
                    // keep the title cleared while stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                final String mediaPlayerErrorMessage = intent
                        .getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                // The error text replaces the title; a missing message changes nothing.
                if (mediaPlayerErrorMessage != null) {
                    setTrackTitle(mediaPlayerErrorMessage);
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded playlist becomes the local one,
     * keeps the current modes and is synced with the service; a failed load falls back to
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();
            // The flag just below is computed before playlist is replaced, so it compares the
            // service's list with the old local one.
            if ("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // hand the new playlist to the service only if it has none or already plays this one
                boolean stopCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap; with preferences present they come from the
                // saved values.
                RepeatMode initialRepeatMode = getRepeatMode();
                ShuffleMode initialShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540208_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;

                    // Moves the new list's selection to the service's current track if the service
                    // plays the same list.
                    syncServicePlaylist(playlist);

                    // update adapter, indicators and save
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded list back through the manager.
                    savePlaylist();
                    // The service gets the new list only when it had none, or had the old local
                    // list.
                    if (stopCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekAndButtons();
                    // A service already paused on this list gets its time blinking again.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeHint != null) {
                            // blink the time while paused
                            timeHint.start();
                        }
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so the list is built again by expanding the resource
                // arrays.
                openPlaylistForExpansion();
            } else if ("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // hand the new playlist to the service only if it has none or already plays this one
                boolean stopCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Same steps as PLAYLIST_LOADED, but with no save, no UI refresh and no blink
                // restart.
                RepeatMode initialRepeatMode = getRepeatMode();
                ShuffleMode initialShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540208_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;

                    syncServicePlaylist(playlist);

                    // update adapter and indicators
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (stopCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.velvino.lguklaprojectoffln.Audio540208.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusMessage = intent
                        .getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws on a status name that is no PlaylistStatus constant; only
                    // ERROR_EXPANDING stops the spinner.
                    switch (PlaylistStatus.valueOf(statusMessage)) {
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

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it from a background thread.
         */
        Audio540208 activity;

        @Override
        protected Object doInBackground(final Object[] params) {

            boolean cacheChanged = false;
            // Without a playlist or a bound cache service nothing changes and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // When canUseCache is false every haveFile check below is false, so complete items
                // become incomplete and DOWNLOADED ones reset to NONE.
                boolean onNetwork = NetworkState.canUseCache();
                boolean autoOverCellular = NetworkState.canDownload();

                if (activity.audioService != null) {
                    // Only when the service holds the local playlist is its current item compared
                    // with each track; otherwise the comparison item is AudioItem.empty().
                    boolean currentPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem playlistItem = currentPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    // isCancelled is checked each round so a cancel from onStop ends the loop
                    // early.
                    for (int playlistIndex = 0; playlistIndex < playlistCount; playlistIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean playlistItemMatches = item
                                    .matches(playlistItem);

                            // for each file, check cache status
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A complete item whose file is missing, unnamed or unusable is
                                // marked incomplete.
                                if (cacheItem.complete) {
                                    boolean haveFile = onNetwork
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                                    .getFilePath(fromUri))
                                                    .exists();
                                    // Only a changed item sets cacheChanged; a complete item with
                                    // its file leaves it false.
                                    if (!haveFile) {
                                        activity.cacheService.setItemComplete(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = onNetwork
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                                    .getFilePath(fromUri))
                                                    .exists();
                                    // DOWNLOADED becomes complete with its file, or NONE without;
                                    // both count as a change.
                                    if (haveFile) {
                                        activity.cacheService.setItemComplete(fromUri,
                                                true);
                                    } else {
                                        activity.cacheService
                                                .setItemState(fromUri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // restart queued downloads, stop tracks no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is downloaded again when canDownload allows it,
                                // unless it cannot be downloaded or is a live stream.
                                if (autoOverCellular
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService
                                                .downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist
                                        || !playlistItemMatches)) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing from this list is turned into STOPPED.
                                    activity.cacheService
                                            .setItemState(
                                                    fromUri,
                                                    CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // sync up with the state of the audio service
                            if (currentPlaylist && playlistItemMatches) {
                                CacheItem.CacheState state;
                                // The service's track gets STREAMING or PLAYING while it plays and
                                // PAUSED while paused; in any other state it is skipped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemState(fromUri, state);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; no playing states are touched.
                    int playlistCount = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistCount; playlistIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(playlistIndex);
                        if (item != null) {
                            String fromUri = item.uri;

                            // for each file, check cache status
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.complete) {
                                    boolean haveFile = onNetwork
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                                    .getFilePath(fromUri))
                                                    .exists();
                                    // A complete item whose file is still present is skipped
                                    // without marking a change.
                                    if (haveFile) {
                                        continue;
                                    } else {
                                        activity.cacheService.setItemComplete(fromUri, false);
                                    }
                                    cacheChanged = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = onNetwork
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                                    .getFilePath(fromUri))
                                                    .exists();
                                    if (haveFile) {
                                        activity.cacheService.setItemComplete(fromUri,
                                                true);
                                    } else {
                                        activity.cacheService
                                                .setItemState(fromUri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task is declared with raw types.
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {

            Boolean resultObject = (Boolean) result;
            // onPostExecute runs on the UI thread; rows are redrawn only when the task ran to the
            // end and changed something.
            if (!isCancelled() && resultObject.booleanValue()) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
