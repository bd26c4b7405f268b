/*
 * Shows one screen's audio playlist in a RecyclerView with a bottom control bar, plays it through
 * a bound AudioService, and tracks downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio540251_PlaylistManager, which hands the result back through its static current playlist and
 * announces it by local broadcast. Both service bindings and all three broadcast receivers are set
 * up in onStart and released in onStop, so the screen follows the player only while it is visible.
 * Player broadcasts and a one-second updater drive the seek bar, times, title and play/pause
 * buttons, and a blink timer flashes the time while this playlist is paused. Context menu actions
 * set tracks as sounds after a write-settings then storage permission chain, share them, manage
 * downloads, or fetch track info in background tasks shown through managed dialogs.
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

// Activity class to display and play audio files
public class Audio540251 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    // Constants
    private static final String PROGRESS_IS_ACTIVE = "StartProgressWhenActionReady";
    /**
     * Keys for the saved instance bundle: this one and the key above hold refreshNeeded and
     * progressActive, and the next two hold playlistExpandable and statusText; onSaveInstanceState
     * writes all four and onCreate reads them back.
     */
    private static final String REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Request codes 1 to 3 pick the sound kind in the context menu flow; they are kept in
     * pendingRequestCode and also used as the ActivityCompat permission request code, so
     * onRequestPermissionsResult can tell which sound the storage permission was asked for.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when the user comes back with the permission granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound kinds sent to SetRingtoneService and accepted by getSoundTypeName. They differ from
     * the request codes above for alarms: request code 3 maps to ALARM_TYPE 4, so a request code
     * cannot be passed where a sound kind is expected.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;
    static final String TRACK_INFO_TITLE = "TrackInfoTitle";                // For saved instance state bundle
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";                // For saved instance state bundle
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";              // For saved instance state bundle
    static final String TRACK_INFO_YEAR = "TrackInfoYear";                  // For saved instance state bundle
    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";        // For saved instance state bundle
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";    // For saved instance state bundle
    static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";           // For saved instance state bundle
    /**
     * Bundle key for trackInfoItem while its info lookup is still running; onCreate treats its
     * presence as a lookup in progress.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for lastBadHtml, the last stream uri whose info lookup ended with no status or no
     * body.
     */
    private static final String LAST_BAD_INFO_HTML = "LastBad7Html";
    /**
     * Layout set by the setContentView override; LIST_ITEM_LAYOUT below is the row layout handed
     * to the PlaylistAdapter.
     */
    private static final int CONTENT_LAYOUT_ID = R.layout.audio_main;
    private static final int LIST_ITEM_LAYOUT =
        R.layout.audio_list_row_audio540251;
    /**
     * Id given to every playlist this screen builds, both from resources in onCreate and in
     * expandPlaylist; PLAYLIST_FILENAME is the file the manager loads, saves and expands into.
     */
    private static final String PLAYLIST_ID = "Audio540251/playlist_37";
    private static final String PLAYLIST_FILENAME = "Audio540251_playlist.json";
    /**
     * Shared cache file the cache service is switched to on binding; the screen's own cache file
     * is then merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int arithmetic; it stays below the int
     * limit of 2,147,483,647, so nothing overflows before the value widens to long. Passed to
     * loadPlaylist as the maximum age of the playlist file.
     */
    private static final long AUTOSAVE_INTERVAL_MILLISECS =
        24 * 60 * 60 * 1000;                // 1 day

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; the progress
     * dialog starts the info lookup and the track info dialog shows its result.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Static properties
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the material key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Public properties
    int themeIndex = -1;

    // Private properties
    private int pendingRequestCode = -1;
    /**
     * Sound request waiting on a permission: the request code (1 to 3) above and the track
     * position here. -1 in either means none; every path that finishes, denies or cancels the
     * request resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onCreate clears it and it is cleared again once consumed.
     */
    private boolean pendingRefresh;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved in the bundle so a recreated screen resumes the
     * spinner.
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept in the options menu; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from Audio540251_PlaylistManager instead of being built
     * straight from resources; gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;           // The refresh action bar menu item
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * -1 means none. Read only on first creation from the AutoPlayTrack extra, then consumed by
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;             // Saves 'auto-play' track request
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingTask;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyColorTheme from onCreate and again when the toolbar swatch
     * arrives; the active one tints the playback controls and times, the inactive one the shuffle
     * and repeat indicators when they are off.
     */
    private int activeColor = 0xdfffffff;   // Non-grayed color to use with toolbar theme
    private int inactiveColor = 0xdfffffff; // Grayed color to use with toolbar theme
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;              // Last status text for toolbar
    private View trackInfoView;
    AudioItem trackInfoItem;                // The AudioItem we're getting info for
    TrackInfoTask trackInfoTask;            // The task that's getting track info (if any)
    /**
     * Text for the track info dialog, set by fillTrackInfo and read by onPrepareDialog; all of it
     * is saved in the bundle so a shown dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description; read from the live ScrollView in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel clears it; onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Uri whose stream info lookup failed with NOT_STATUS or NO_BODY; hasNewHtml compares against
     * it to skip a repeat lookup. Volatile, so a write made on another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Set from bindService's return in onStart and again on connection; guards unbindService in
     * onStop.
     */
    private boolean cacheBound;
    private boolean bindRequested;          // True when we have requested to bind to service, maybe not completed
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;        // Task that synchronizes the cache service
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; audioService
     * itself keeps its reference until onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * LocalBroadcastManager delivers only within this app's process; all three receivers are
     * registered with it.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;   // True to show the "share" menu item in the action bar
    /**
     * Next visibility the blink runnable applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Background color of the control bar from the last toolbar swatch.
     */
    private int toolbarColor;               // Set via onToolbarSwatchReady()
    /**
     * Created during construction on the main thread, so runnables posted to it, such as the
     * dialog step of showTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when onCreate ran, or -1 if no display was found.
     */
    private int rotation = -1;

    /**
     * Bind callbacks for AudioService. On connect the activity reconciles its playlist with the
     * service's: it adopts the service's instance when both describe the same list, hands its own
     * list over when the service has none, and leaves a service holding a different list
     * untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Connected to service -- cast the IBinder and get local Service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed as soon as the service reference exists, before the playlist
            // reconciliation below.
            updatePlaybackUi();
            isDebugEnabled();

            // When this activity's playlist is paused in the service, the time display blinks.
            // audioService can still be null at this point, so every
            // step here tests it first.
            if (audioService != null && isPlayingCurrentPlaylist() == true &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) blinkHandler.start();
            }

            // Compare the service playlist and the playlist we have on start
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty counts as none, so the else branch
                // gives the service this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing one instance keeps the current index and player state identical on
                    // both sides, so the list rows follow the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        // Set the adapter (if any) to the service playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set player to the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                if (autoPlayTrack >= 0) {
                    // Auto-play starts only if the service is stopped, or paused on a different
                    // list. Example: autoPlayTrack 3 with the service paused on this same list
                    // leaves the paused track alone, yet autoPlayTrack is still reset to -1 so it
                    // cannot fire later.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    // Play the first track after update
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // Both indicators are redrawn after connecting because getShuffleMode and
            // getRepeatMode can fall back to the service's modes when no preferences exist.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService; while bound the cache service is called directly for
     * downloads, progress and cache checks, and through intents otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Connected to service -- cast the IBinder and get local Service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Switch to the shared cache file and merge the activity's own cache file
            audioCacheService.switchToFile(CACHE_FILENAME);
            // The merge is requested only after the switch above, while the shared file is the
            // active one.
            audioCacheService.requestMergeAndDelete("Audio540251_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            pendingTask = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Each tick shows or hides the current time view, producing a blink while this playlist is
     * paused. A tick with blinkVisible false hides the time. stopBlinking stops the timer and
     * forces the view visible again.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle the visibility of the current track time
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mirrors the service position onto the seek bar and time text, then reschedules itself one
     * second later on the seek bar while the service is playing; once playback stops or pauses the
     * chain ends. A position of -1 shows 0:00, and setProgress clamps the -1 to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Keep the seekbar updated
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    // Overridden methods
    @Override
    public void onClick(View view) {
        // Handles the bottom bar buttons. Play, pause and stop go to the service as start-service
        // intents with the service's own action strings; previous and next go to the service only
        // when it is playing this list, and otherwise just move the list's current index.
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Play always hands this screen's list to the service first, so pressing play
                // takes the service over even if it held another list.
                if (audioService != null) {
                    // Set the player to the current playlist, if any
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int trackIndex;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The list's current index is played, or 0 with no list. Example: current
                    // index 4 sends TRACK_INDEX 4.
                    trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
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
                // isPlayingCurrentPlaylist also guarantees audioService is non-null here.
                // Otherwise only the local current index moves and the adapter redraws so the
                // highlighted row follows; nothing is played.
                if (isPlayingCurrentPlaylist() == true) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist() == true) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle; the toast tells the user the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, saving each choice through
                // setRepeatMode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position >= 0) {
            // Set track and play it
            playTrack(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the track position in the item id, which onContextItemSelected
        // decodes. An invalid position or no playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the header then shows its
                // title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasNonGsmPhone is false only on devices reporting no phone at all, so the ringtone
            // entry is hidden there.
            if (ringtoneMenuEnabled && hasNonGsmPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a track position, so it goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info: the item is remembered and the progress dialog shown; onPrepareDialog starts the
        // lookup from trackInfoItem. Returns true even when the item cannot be found.
        if (groupId == 6) {
            // Get and show the track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Sound entries: when system settings can be written, setTrackSound continues with
                // the storage permission; otherwise the write-settings screen is asked for first
                // and onActivityResult resumes the same request code and position.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackSound(REQUEST_RINGTONE_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackSound(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackSound(REQUEST_ALARM_PERMISSION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
                    }
                }
                break;
            // Share builds the sentence with buildTrackLabel; an item with neither title nor uri
            // gives an empty label, which is replaced by the listening_to sentence with the app
            // name.
            case 4:
                if (shareMenuEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, themeIndex));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Download then play: a play intent for this track, carrying the playlist id, the
            // manager's preference name, the title and a pending reload of the playlist file, is
            // wrapped in a PendingIntent and handed to the cache service with the download. Two
            // separate RequestCodes.next values keep the two PendingIntents from matching and
            // replacing each other.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Items that are not downloadable, and live streams, are skipped without a
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540251_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio540251_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the request goes straight to it;
                            // otherwise a DOWNLOAD intent carrying the same uri and play intent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; as above, directly when bound or by a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent route here, so nothing
            // happens while unbound.
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen position.
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing. startIndex is reset and continuous
                    // playback is switched off before the intent is sent.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: the current track of the service's list is sought to 0 and its stored
            // progress zeroed; any other track only has its stored progress zeroed, which needs
            // the bound cache service. The list redraws only when something changed.
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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
            // Deleting the cached copy goes straight to the bound service, or through a DELETE
            // intent when unbound.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a disabled switch or a missing item made it
        // do nothing.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens come from a resource array.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: the permission is checked again rather than
        // read from resultCode. When granted, the saved request resumes in setTrackSound, which
        // may still ask for storage permission; when refused, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Re-check write settings allowed and proceed if OK
            if (canWriteSettings() == true) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear the pending setting
                pendingRequestCode = -1;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers every receiver through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Complete setup
        setToolbarTitle(R.string.Audio540251_activity_title);

        // Inflate the controls at the bottom
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control bar is inflated into the stub; NO_ID keeps whatever id the inflated
            // layout's root already has.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Register buttons for all static (bottom) controls
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility; all six buttons route to onClick.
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

        // Setup RecyclerView and LayoutManager for list operations
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // item updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        themeIndex = (themeIndex == -1 ? AppDefaults.getAppNameId(this) : themeIndex);

        // Get playlist properties
        boolean getTrackInfo = false;
        // A lookup in progress at save time (getTrackInfo) or an open info dialog is restored from
        // the bundle, along with the dialog text and the bottom title.
        if (savedInstanceState != null) {
            // Restore saved state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_INFO_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            getTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(PROGRESS_IS_ACTIVE);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated screen does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // When the manager is not already loading or expanding, an expandable list is loaded from
        // file and a fixed list is built at once from the four resource arrays. Otherwise this
        // screen waits for the manager's broadcast.
        if (Audio540251_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540251_track_types,
                    R.array.Audio540251_track_files);
            if (playlistExpandable == true) {
                // Load the saved playlist, which is expanded if it can't be loaded
                refreshNeeded = true;
                // A one-day maximum age is passed normally; while a track info lookup or dialog is
                // being restored, 0 is passed instead.
                loadPlaylist(showingTrackInfo == false && getTrackInfo ==
                        false ? AUTOSAVE_INTERVAL_MILLISECS : 0);
            } else {
                // Build the playlist from the resources and show it
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio540251_track_files, R.array.Audio540251_track_titles,
                        R.array.Audio540251_track_descriptions, R.array.Audio540251_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Update the list
                refreshPlaylistView();
            }
        } else {
            // On first creation no bundle supplies the flags, so they are derived from the
            // resources here; a recreated screen keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540251_track_types, R.array.Audio540251_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show the refresh progress while the playlist is being expanded
            if (Audio540251_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Set up to maintain volume for the entire session
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make a record of the rotation when starting the activity
        Display mScreen = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Falls back to -1 when no display is found; otherwise one of the Surface.ROTATION_
        // values.
        rotation = (mScreen != null ? mScreen.getRotation() : rotation);

        // Initialize toolbar colors to default
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog refills them before
        // each showing. The progress dialog is removed with removeDialog after use, so each lookup
        // gets a fresh one.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dismissing dialog
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling dialog
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS:
                // Indeterminate, as the lookup reports no progress. Cancelling it cancels a
                // running task, drops the item and removes the dialog; with no task running the
                // cancel only closes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task if it's running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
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
        // When shareAsAction is set, share shows as an always-visible action with an icon;
        // otherwise it is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction == true) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh item only if it's needed
        if (refreshNeeded) {
            // The refresh item stays only for expandable lists; its reference lets the spinner
            // expand it, and a spinner asked for earlier (progressActive) is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive == true) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Add the remaining action bar items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel the track info task, if any
        if (trackInfoTask != null) {
            // The info task is cancelled with interruption, and the item and service reference are
            // dropped before the superclass finishes.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // Now call the super
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Handle item selection
        switch (item.getItemId()) {
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so the rebuilt list can return to it
            // through restoreListPosition.
            case R.id.refresh:
                // Save the current list scroll position
                saveListPosition();

                // Expand the currently loaded playlist
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a list; without one, handled stays false and the item goes to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // While the service has a track: the listening_to sentence with the now-playing text,
            // unless that text is the no-track string, plus the uri of a remote item. Example: now
            // playing Song with remote uri u gives the sentence for Song, a space, then u.
            // Otherwise the list's current item is described by buildTrackLabel, which already
            // wraps the sentence.
            case R.id.share:
                // Create a text intent based on what is playing and share it
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            nowPlaying.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the link, if any
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote() == true) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                // Nothing found to describe: fall back to the listening_to sentence with the app
                // name.
                if (text.length() == 0) {
                    String appName = AppDefaults.getAppName(this, themeIndex);
                    text = getString(R.string.listening_to, appName);
                }

                // Create and send the share intent
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            // The shuffle choices leave handled false, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position and current track each time the screen leaves the
        // foreground.
        saveListPosition();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Track info: the title falls back to the no-title string; every other field shows its
        // heading, divider line and text only when non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView textView;

                // Set title; other fields hide their lines when blank
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Update artist line as necessary
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update album line as necessary
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update year line as necessary
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update shoutcast line as necessary
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update description line as necessary
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description is laid out;
                        // scrolling before layout has no content to move through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Start getting the info for the requested item
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream() == true) {
                    if (hasNewHtml(item.uri) == true) {
                        trackInfoItem = item;
                        TrackLoadListener listener =
                                new TrackLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                // Other items: assets get an AssetInfoTask on an opened file descriptor,
                // everything else a RemoteInfoTask on the uri; both report to a TrackInfoReceiver.
                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoReceiver(this, item);
                if (item.isAsset() == true) {
                    // Run the task for asset
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String assetName = item.uri;
                        // Asset path: folder music and file a.mp3 give music/a.mp3; a null or
                        // empty folder gives a.mp3 alone.
                        String folder = (playlist != null ? playlist.folder : null);
                        String assetPath = (folder != null && !"".equals(folder) ?
                                folder + "/" + assetName : assetName);
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                // Run the task for a remote file
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // When there is no item to look up, TrackInfoFailureRunnable is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoFailureRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle menu state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu entry that matches the current mode.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update repeat menu state
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF, and any mode not listed below, checks the off entry.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Result of the storage permission asked for by setTrackSound: request codes 1, 2 and 3
        // map to sound kinds 1, 2 and 4 for pendingTrackIndex. A denial does nothing further.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, ALARM_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending setting
        pendingRequestCode = -1;
        // The pending fields are reset for every request code, granted or not, including codes
        // passed to the superclass.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from stopped: the manager's saved status decides. EXPANDED expands again from
        // resources, SAVED reloads the file with the one-day limit, and any other status leaves
        // the current list.
        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus status = Audio540251_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AUTOSAVE_INTERVAL_MILLISECS);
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
        // Marks that a configuration change is retaining state; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while its lookup is pending, so otherwise onCreate reads null
        // and getTrackInfo stays false.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_INFO_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no scroll key is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PROGRESS_IS_ACTIVE, progressActive);
        outState.putBoolean(REFRESH_ACTION_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Get the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Local Service
        if (serviceBound == false && bindRequested == false) {
            // bindRequested stops a second bind while the first is still pending; it stays true
            // until onStop unbinds. BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receiver for audio service
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters and nulls it, so repeated starts never register a receiver twice.
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up sound/ringtone/alarm receiver
        if (setRingtoneReceiver == null) {
            // Outcome broadcasts of SetRingtoneService.
            IntentFilter filter =
                    new IntentFilter(
                            "com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // All five manager outcomes for this screen's playlist.
            IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update view with any player state
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Bindings and receivers end here, so player or manager broadcasts sent while stopped are
        // not seen; onRestart and onStart catch up.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The expandable list is saved unless the manager is already saving or expanding, both of
        // which write the same playlist file.
        if (playlistExpandable == true && Audio540251_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound == true || bindRequested == true) {
            // A completed or still pending bind is undone here. bindRequested is cleared with it, so
            // the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister BroadcastReceivers
        if (audioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset fields
        trackTitleView = null;
        // Dropping the views makes the next updatePlaybackUi look them up again, and a null title
        // view lets it reset the title from the service.
        seekBar = null;

        // progressActive is cleared too, so this state does not resume a spinner.
        hideRefreshSpinner();

        // The blink timer is started again by onServiceConnected when playback is still paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // -1 means no swatch color, and the control bar keeps its background. The accent, or -1
        // for the theme default, then recolors the controls.
        if (bgColor != -1) {
            // Play control bar has same color as swatch
            toolbarColor = bgColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(CONTENT_LAYOUT_ID);
    }

    // Private methods
    private void applyColorTheme(int accentColor) {
        // The active color comes from the accent, or from the toolbar theme's primary color when
        // the accent is -1; with no toolbar theme it keeps its previous value. The inactive color
        // is the theme's secondary color derived from it, or equals it without a theme.
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // Use the title text color of the toolbar theme
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            activeColor = accentColor;
        }

        // The inactive color depends on the toolbar theme, if any
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Shuffle and repeat start in the inactive color; their indicator updates recolor them
            // by mode.
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) writing system settings needs no runtime grant, so this is true; from
        // 23 on it asks Settings.System.canWrite. Example: API 22 gives true, API 26 without the
        // grant gives false.
        return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                android.provider.Settings.System.canWrite(this) == false ? false :
                true);
    }

    private static String buildEventName() {
        // Always yields audio_event.
        return ("Audio".toLowerCase() + "_event");
    }

    private String buildTrackLabel(AudioItem item) {
        // The label is the title with artist, album and year in parentheses, joined by commas and
        // skipping blanks, plus a space and the uri for remote items; with no title, the uri
        // alone. Example: title T, artist A, no album, year 1999, local file: T (A, 1999). A
        // non-empty label is wrapped in the listening_to sentence; an empty one stays empty so
        // callers can fall back.
        String label = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = (item.artist != null &&
                        item.artist.length() > 0);
                boolean hasAlbum = (item.album != null &&
                        item.album.length() > 0);
                boolean hasYear = (item.year != null &&
                        item.year.length() > 0);
                label = item.title;
                if (hasArtist == true || hasAlbum == true || hasYear == true) {
                    label += " (";
                    if (hasArtist == true) {
                        label += item.artist;
                        if (hasAlbum == true) {
                            label += ", " + item.album;
                        }
                        if (hasYear == true) {
                            label += ", " + item.year;
                        }
                    } else if (hasAlbum == true) {
                        label += item.album;
                        if (hasYear == true) {
                            label += ", " + item.year;
                        }
                    } else if (hasYear == true) {
                        label += item.year;
                    }
                    label += ")";
                }

                // Append the link, if appropriate
                if (item.isRemote() == true) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        // Get a localized context sentence that uses the label
        label = label.length() > 0 ? getString(R.string.listening_to, label) : "";

        return label;
    }

    private String getSoundTypeName(int requestCode) {
        // Takes a sound kind (1, 2 or 4), not a request code; anything else throws
        // IllegalArgumentException. Example: ALARM_TYPE 4 gives the alarm_sound string, while
        // request code 3 would throw.
        int resId;
        switch (requestCode) {
            case RINGTONE_TYPE:
                resId = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE:
                resId = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + requestCode);
        }
        return getString(resId);
    }

    private boolean hasNewHtml(String html) {
        // The argument is a stream uri. True when it is non-null and differs from lastBadHtml;
        // with lastBadHtml null, any non-null uri counts as new.
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    private boolean hasNonGsmPhone() {
        // True for every phone type except PHONE_TYPE_NONE, and also when no TelephonyManager is
        // available; false only on devices that report no phone radio.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.
                TELEPHONY_SERVICE);
        boolean hasPhone = (manager == null || manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
        // false.
        boolean isMounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        return isMounted;
    }

    // True if the player service is playing the playlist of this activity
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // True if the cached copy of the given file exists
    private boolean isCachedFilePresent(String fileName) {
        // The path of the cached copy comes from the cache service; false while unbound or for a
        // null or empty name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Constant switches; calling them has no effect
    private static boolean isUiUpdateEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    // Return the app state preferences
    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE, which outlive any one playlist; list scroll and
        // current track use getPreferences instead, a separate per-activity file.
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Retrieve from preferences or use the playlist or player mode if not set
        Playlist.RepeatMode mode = loadRepeatMode();
        // loadRepeatMode falls back to OFF whenever the preferences exist, so the playlist and
        // service modes are used only if getPrefs returns null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Retrieve from preferences or use the playlist or player mode if not set
        Playlist.ShuffleMode mode = loadShuffleMode();
        // As with repeat, the stored value or SEQUENTIAL wins whenever preferences exist.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void expandPlaylist() {
        // Expansion runs in Audio540251_PlaylistManager: a playlist with only id, source, modes
        // and owner set is passed through its static current playlist, and the four resource array
        // ids and the file name travel as extras. SAVE_AFTER_EXPANDING asks it to write the file
        // too. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
        Intent intent =
                new Intent("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio540251_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio540251_PlaylistManager.setCurrentPlaylist(builder.build());

        // Expand based on the resources
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540251_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540251_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540251_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540251_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Update action bar item to show progress
        showRefreshSpinner();
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Loading also runs in the manager, with maxAgeMillisecs as an extra for it to apply.
        // PLAYLIST_LOADED brings the list back; PLAYLIST_NOT_LOADED makes the receiver expand from
        // resources.
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.action.LOAD",
                null, this, Audio540251_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void playTrack(int trackIndex) {
        // The list's current index moves first, even when nothing ends up playing. The item is
        // looked up through the adapter, so with no adapter, or no item at that position, nothing
        // is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            // Update the player with the latest playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // Start the Player service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // If the binding was lost, the play intent itself is used to bind again, and
            // onServiceConnected refreshes the controls.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void refreshPlaylistView() {
        // The adapter is created on the first call and only handed the new list later, keeping the
        // same adapter instance. After the scroll is restored, auto-play follows the same rule as
        // onServiceConnected: play only if the service is stopped or paused on a different list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, LIST_ITEM_LAYOUT));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position, if available
        restoreListPosition();

        // Play the requested or first track after update, if appropriate
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentAudio = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        (audioService.isPaused()
                                == true && currentAudio == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean currentAudio = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        (audioService.isPaused()
                                == true && currentAudio == false)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void restoreListPosition() {
        // Defaults to position 0 when nothing was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // First fully visible row; -1, as with an empty list or no row fully in view, is
            // stored as 0. The player state name and current index are saved alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and cached in the field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the player but also save as the default for when a new list is fetched
        if (audioService != null) {
            // The mode goes to the service, the list and the indicator, then is saved so lists
            // fetched later pick it up through getRepeatMode. Menu choices pass a null message and
            // so show no toast.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save repeat state to preferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS share the plain repeat icon and differ by their final tint, inactive
        // against active; ONE_TRACK uses the repeat-one icon in the active color.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current icon
        // and only tints it active.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Make sure at least the current playlist is always updated
        if (playlist != null) {
            // The local list is reshuffled each time SHUFFLE is chosen. The service's list is
            // shuffled only when its order differs from the fresh local order, and is left as is
            // when it already matches. SEQUENTIAL only sets the mode here, without reordering.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the mode for the service playlist as necessary
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save shuffle state to preferences
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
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

    // Fill the track info dialog fields from the item and the stream info
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // Only null or the shared StreamInfo.empty() instance, compared by identity, counts as no
        // info. With info, the title becomes the item title, two line breaks and the song title
        // when one is known, and the Shoutcast field gets five lines: online or offline (non-zero
        // status means online), current and unique listeners, peak, maximum, and bitrate.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title);
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so values from an earlier lookup do not remain; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Forgets the finished info task, so a cancel of the progress dialog finds nothing to cancel. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** Forgets the item the info was asked for, so onSaveInstanceState no longer saves it. */
    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /** New track info opens at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Remove the task -- it has completed
        trackInfoTask = null;
        // Task and item are released at once; the dialog work is then posted to the main-thread
        // handler: remove the progress dialog, fill the fields, reset the scroll, mark the dialog
        // as showing and show it.
        trackInfoItem = null;

        // Show the dialog on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Let the service use the new playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only a service list that isSameAs the new one is replaced. The current track is kept: if
        // the service's index is -1 or points at a different item than the one playing, the
        // playing item is searched in the new list by equality, then by uri. Example: the playing
        // uri u sits at 2 in the new list, so index 2 becomes current. With no service list, the
        // new list is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds newPlaylist itself, the index search below is
                // skipped and only the playback state is copied over.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service exists and the new list is non-null, including when the
            // service had no playlist. startIndex is reset to 0, as everywhere else the service
            // is given a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showRefreshSpinner() {
        // Before the menu exists the spinner cannot show, so progressActive records the request
        // and onCreateOptionsMenu replays it; once the spinner is shown, the flag is false.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressActive = (refreshMenuItem == null);
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void setTrackSound(int requestCode, int trackIndex) {
        // Records the request, then needs WRITE_EXTERNAL_STORAGE: if not granted, it asks, after
        // an explanation dialog when the system advises one, and onRequestPermissionsResult
        // continues with the saved fields. If granted, request codes map to kinds 1 to 1, 2 to 2
        // and 3 to 4, and the pending fields are reset.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == true) {
                // Ask the user to accept the permission before continuing
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, not the parameter, is read when OK
                                        // is pressed; it holds the same code unless something
                                        // reset it meanwhile.
                                        ActivityCompat.requestPermissions(Audio540251.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending setting
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear the pending setting
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                setRingtoneFor(trackIndex, RINGTONE_TYPE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                setRingtoneFor(trackIndex, NOTIFICATION_TYPE);
                break;
            case REQUEST_ALARM_PERMISSION:
                setRingtoneFor(trackIndex, ALARM_TYPE);
                break;
            default:
                break;
        }

        // Clear the pending setting
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and asks before sending the user to the system write-settings screen for
     * this package; onActivityResult continues. Cancel, back or any other button drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user allow this app to modify system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending setting
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the pending setting
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, which tells them apart by which.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onResponse,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(R.string.ok, onResponse)
                .setNegativeButton(R.string.cancel, onResponse).setOnCancelListener(onCancelListener).create().show();
    }

    // Set the specified track as the specified sound type
    private void setRingtoneFor(int trackIndex, int requestCode) {
        // Set as a ringer, alarm, or notification only if media is mounted and playlist is defined
        if (isExternalStorageMounted() == true) {
            // Checks run in order: storage mounted, a list, a valid position, not a live stream,
            // and for ringtones a phone. Each failure shows a toast; passing all of them starts
            // SetRingtoneService with the item, the list folder and the sound kind.
            if (playlist != null) {
                AudioItem item =
                        (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(requestCode)), Toast.LENGTH_LONG).show();
                    } else if (hasNonGsmPhone() == false && requestCode == RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start a service to create the sound file and set it
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE",
                                requestCode);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(requestCode)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is absent, so it is saved in the bundle and
        // compared by the receivers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Has no effect until currentTimeView has been looked up by setCurrentTimeText.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause only while the current playlist is playing
        isPlaying = (isPlaying == true && isPlayingCurrentPlaylist());
        // Exactly one of the two buttons is visible: pause only while the service plays this
        // screen's list.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying == false ? View.VISIBLE : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying == true ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call. Live controls need the service to be playing
        // this list; then the bar's maximum, the title, position and total time come from the
        // service, and the progress updater starts if it is playing. Otherwise everything returns
        // to 0:00 with the no-track title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist() == true) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack() == true) {
                    // The bar's range is the track duration, in the same units as
                    // getPosition, so positions map straight to progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no title is set, or
                    // it shows the no-track string, so other text already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true) {
                        // Update the progress every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call; only user drags seek, and only while
                // this list is playing, though the time text follows the drag whenever the service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBarP, int progress,
                                                  boolean fromUser) {
                        if (fromUser == true) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null on this branch.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset play controls to initial state -- no track is playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // While idle, the 0:00 clock stays steady.
                stopBlinking();

                // Notify the adapter so it updates all items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.action.SAVE",
                null, this, Audio540251_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio540251_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Broadcast receiver for the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every player broadcast is ignored unless the service is playing this screen's list.
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {
                // Nothing to handle -- stopped or playing different playlist
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws if it is missing or
                // unknown.
                String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: title from the service, pause button shown, and the time reset
                    // before any position is known.
                    case Preparing:
                        // Set title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: controls reset and the title blanked, unless it already shows the
                    // no-track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: a full refresh also restarts the one-second progress updater.
                    case Playing:
                        isUiUpdateEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button returns and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) blinkHandler.start();
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once updatePlaybackUi has found the seek bar; a
                // missing position extra reads 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isDebugEnabled();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String text = intent.
                        getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; new text arriving while stopped blanks the
                // title unless it already shows no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                // An error message replaces the title until other text arrives.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: usePlayer and the modes are captured before the field is replaced, since
            // usePlayer compares against the old list and the mode fallbacks read it. The new list
            // gets those modes, the service keeps its current track through syncServicePlaylist,
            // and the list is saved back to file.
            if ("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the player uses the old playlist
                boolean usePlayer = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio540251_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // The service is given the new list only if it had none or held the old one.
                    if (usePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isUiUpdateEnabled();
                    updatePlaybackUi();
                    isDebugEnabled();

                    // A list loaded while the service is paused on it starts the blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() == true
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) blinkHandler.start();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable file: build the list again from resources.
                expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Whether the player uses the old playlist
                boolean usePlayer = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Same steps as LOADED, except the list is not saved here, since expandPlaylist
                // asked the manager to save after expanding; the spinner is hidden in every case.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio540251_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheSyncEnabled();
                }

                // Always remove the progress indicator
                hideRefreshSpinner();
            } else if ("com.velvino.lguklaprojectoffln.Audio540251.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus; valueOf throws on an unknown name. Only
                // ERROR_EXPANDING is acted on, by hiding the spinner.
                String message = intent.getStringExtra(
                        "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                PlaylistStatus status =
                        (message != null ? PlaylistStatus.valueOf(message) : null);
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Always remove the progress indicator
                            hideRefreshSpinner();
                            break;
                        default:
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
                // Nothing to do when the sound has been set
            } else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown
            }
        }
    }

    /**
     * Reconciles the cache service's per-track states with the list and the player on a background
     * thread. activity must be set before execute, as both callbacks dereference it. Returns
     * Boolean.TRUE when any state changed, and the list redraws on the main thread only then and
     * only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio540251 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh the display only if there has been a change
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // Does nothing without a list and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean hasNetwork = NetworkState.canUseCache();
                boolean hasWiFi = NetworkState.canDownload();

                if (activity.audioService != null) {
                    // When the player is not on this screen's list, no item counts as playing.
                    boolean hasPlayingItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = (hasPlayingItem == true ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isPlayingItem = item.matches(playingItem);
                        // A completed item stays complete only while the cache can be used and its
                        // file exists; a DOWNLOADED item is promoted to complete under the same
                        // test, or reset to NONE.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.complete) {
                                if (!(hasNetwork && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasNetwork && activity.isCachedFilePresent(url)) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // When downloads are allowed (hasWiFi), queued items start
                            // downloading; items still marked PLAYING or STREAMING that are no
                            // longer the player's item become STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (hasWiFi && state == CacheItem.CacheState.QUEUED) {
                                // Start the queued download -- only non-live files can be cached
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (hasPlayingItem == false || isPlayingItem == false)) {
                                // The item is no longer playing
                                activity.audioCacheService.setItemState(url,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing item takes its state from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves it
                        // unchanged.
                        if (hasPlayingItem == true && isPlayingItem == true) {
                            // Set the item state from the player state
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player, only the completion checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.complete) {
                                if (hasNetwork && activity.isCachedFilePresent(url)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemComplete(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasNetwork && activity.isCachedFilePresent(url)) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Static nested, so it holds the screen only through owner; passes a stream info result on to
     * showTrackInfo.
     */
    static final class TrackLoadListener implements StreamInfoTask.ResultListener {
        final Audio540251 owner;
        final AudioItem item;

        TrackLoadListener(Audio540251 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(StreamInfo result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only NOT_STATUS and NO_BODY record the uri as bad, so the next request for it skips
            // the network and shows empty info; other codes leave lastBadHtml as it was.
            if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
                owner.lastBadHtml = url;
            }
        }
    }
}
