/*
 * Shows a fixed set of audio tracks as a list with playback, shuffle and repeat controls, and
 * plays them through a bound AudioService with an AudioCacheService bound alongside. onCreate
 * either builds the playlist from resource arrays at once or asks Audio540191_PlaylistManager to
 * load or expand it, and that result returns as a local broadcast to PlaylistManagerReceiver.
 * onStart binds and registers, the service connection reconciles this playlist with the one the
 * service holds, AudioServiceReceiver keeps the controls in step, and onStop saves, unbinds and
 * unregisters. Context menu and option paths share the playlist, the service and the pending
 * permission fields to set sounds, show track info or share.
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
 * Acts as the click listener for the control buttons and as both the item click and the context
 * menu listener for the PlaylistAdapter rows, so every user action lands in a method of this
 * class.
 */
public class Audio540191 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour of the music controls, taken from a toolbar swatch in
     * onToolbarSwatchReady; a swatch of -1 leaves it unset.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * against the no_track string to decide whether a title may be overwritten, and it survives
     * recreation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Null until the service connection delivers the service, and null again after onDestroy;
     * nearly every playback path checks it before use, and the prev and next buttons reach it only
     * through isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager. onStart registers only
     * when it is null and onStop unregisters and clears it, so a second onStart never registers
     * twice; ringtoneReceiver and playlistReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService in onStart, so it is true as soon as binding has been
     * requested, before the connection arrives; onStop unbinds only when it is true and then
     * clears it.
     */
    private boolean cacheBound;
    /**
     * Set from the binder on connection and not cleared on disconnection; the download and delete
     * actions fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used for all three receivers, so their broadcasts must be sent
     * through the local manager of this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption allowed and dropped in onStop; its doInBackground checks
     * isCancelled between playlist items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is first created, then reused by onPrepareDialog to fill in text
     * and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved only while the dialog shows, restored in
     * onCreate with 0 as default, and applied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows. showTrackInfo writes them,
     * onPrepareDialog hides any section whose string is null or empty, and all six are saved and
     * restored by key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. The track info menu entry sets it before
     * showDialog(3); showTrackInfo, a cancel of the progress dialog, a failed asset open and
     * onDestroy clear it. While set it is saved as "GettingTrackInfo", and a restored value makes
     * onCreate treat the dialog as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, a StreamInfoTask, AssetInfoTask or RemoteInfoTask; cancelled when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile, so a write made on another thread is seen by the main thread. isNewHtml compares
     * URIs against it and treats a match as a stream not to be queried again; it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the manager service rather than straight from resources;
     * it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the service are known;
     * refreshAdapter and the service connection clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Created in onCreate before any playlist code runs; several callbacks, such as
     * updatePlaybackUi and playTrackAt, call recyclerView.getAdapter without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action, found in onCreateOptionsMenu only when needRefreshAction is true; its
     * expanded action view signals that an expansion is running.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is found; saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists, since only they
     * can be expanded again.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; saved so onCreate knows a
     * dialog was open, and onPrepareDialog fills the view only while it holds.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest requestHandle;
    /**
     * The seek bar, label and button fields are looked up lazily on first use. onStop clears
     * seekBar and trackTitleView so they are looked up again after the next start, and
     * updatePlaybackUi looks up seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved; onCreate fills it from AppDefaults.getAppNameId, and the share
     * fallbacks pass it to AppDefaults.getAppName.
     */
    int themeStyle = -1;
    /**
     * Pending set-sound request: type 1 ringtone, 2 notification, 3 alarm, with the row index. -1
     * in both means nothing is pending. The type also serves as the storage permission request
     * code, and every path that finishes or abandons the request resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart; STREAM until then.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which sets new text on the same instance each time instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * Both start at a fixed value and are replaced by applyThemeColors, which onCreate calls;
     * playColor tints active controls and accentColor the inactive mode indicators.
     */
    private int playColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between connection and disconnection or onStop; bindRequested is true
     * from a bindService call until onStop. onStart binds only when both are false, playTrackAt
     * whenever serviceBound is false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected; the
     * ringtone entry additionally needs phone service.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Shows the share option as an action button with an icon; when false the share item is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink timer applies next: false hides the current-time label on the next
     * tick, true shows it.
     */
    private boolean titleBlinkState = false;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread; showTrackInfo and the info error paths post through it to touch dialogs and
     * toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start so recreation does
     * not replay it. -1 means none; refreshAdapter or the service connection consumes it once both
     * the playlist and the service are ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Binds to AudioService; the same object goes to every bindService and unbindService call so
     * they match.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread after binding. It stores the service and refreshes the controls,
        // then reconciles playlists: if the service plays the same playlist the activity adopts
        // the service's instance, and if the service has none it takes the activity's. A pending
        // autoplay runs last.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder's serviceRef gives the service; its result may be null, which the checks
            // below allow for.
            Audio540191.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio540191.this.serviceBound = true;
            // Called before reconciliation, so the controls first reflect whatever the service
            // held when binding.
            Audio540191.this.updatePlaybackUi();
            isDebugLoggingEnabled();
            // A paused service on this playlist makes the current-time label blink, as the Paused
            // broadcast does.
            if (Audio540191.this.audioService != null && Audio540191.this.isCurrentPlaylistPlaying() && Audio540191.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio540191.this.startTitleBlink();
            }
            if (Audio540191.this.playlist != null && Audio540191.this.audioService != null) {
                final Playlist servicePlaylist = Audio540191.this.audioService.getPlaylist();
                // A null or empty service playlist falls to the else branch, which hands over the
                // activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the list's current index and player
                    // state identical to what is playing. A different playlist in the service is
                    // left alone, so playback started from elsewhere continues.
                    if (Audio540191.this.playlist.isSameAs(servicePlaylist)) {
                        Audio540191.this.playlist = servicePlaylist;
                        Audio540191.this.audioService.startIndex = 0;
                        // isCacheEnabled() is fixed to false here, so resume playback is switched
                        // off and startIndex stays 0.
                        Audio540191.this.audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio540191.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            // The adapter is pointed at the adopted instance so row highlights
                            // follow the service.
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio540191.this.audioService.setPlaylist(Audio540191.this.playlist);
                    Audio540191.this.audioService.startIndex = 0;
                    Audio540191.this.audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so opening a playlist that is already playing or paused does not restart it. The
                // request is consumed either way.
                if (Audio540191.this.autoPlayTrack >= 0) {
                    if (Audio540191.this.audioService.isStopped() || (Audio540191.this.audioService.isPaused()
                            && !Audio540191.this.playlist.isSameAs(Audio540191.this.audioService.getPlaylist()))) {
                        Audio540191.this.playTrackAt(Audio540191.this.autoPlayTrack);
                    }
                    Audio540191.this.autoPlayTrack = -1;
                    Audio540191.this.autoPlayPending = false;
                }
                else if (Audio540191.this.autoPlayPending) {
                    // Unlike the same path in refreshAdapter, this one plays track 0 without
                    // checking the service state.
                    Audio540191.this.playTrackAt(0);
                    Audio540191.this.autoPlayPending = false;
                }
            }
            // Redraws shuffle and repeat icons; getShuffleMode and getRepeatMode prefer the saved
            // preferences.
            Audio540191.this.updateModeIndicators();
        }

        // Only serviceBound is cleared; audioService keeps its reference and bindRequested stays
        // set, so onStart does not bind again while onStop still unbinds.
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio540191.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and marks it bound, then makes the two file calls; both run
        // again on every connection, including after each onStop unbind and the next onStart.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio540191.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio540191.this.cacheBound = true;
            Audio540191.this.cacheService.switchToFile("audio_cache.dat");
            Audio540191.this.cacheService.requestMergeAndDelete("Audio540191_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // The request handle is dropped together with the connection.
            Audio540191.this.requestHandle = null;
            isCacheEnabled();
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. INVISIBLE
     * keeps the label's space, so the controls do not shift while it blinks.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio540191.this.currentTimeView != null) {
                if (Audio540191.this.titleBlinkState) {
                    Audio540191.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio540191.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio540191.this.titleBlinkState = !Audio540191.this.titleBlinkState;
            }
        }
    });
    /**
     * Updates the seek bar and current-time label once a second. It is posted on the seek bar, so
     * it runs on the main thread, and it reposts itself only while the service reports playing;
     * when the service or the seek bar is gone the chain ends.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (Audio540191.this.audioService == null) {
                return;
            }
            if (Audio540191.this.seekBar != null) {
                final int position = Audio540191.this.audioService.getPosition();
                // -1 means the service has no position; the label then reads 0:00 while the bar
                // receives the raw value.
                if (position != -1) {
                    Audio540191.this.seekBar.setProgress(position);
                    Audio540191.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Audio540191.this.seekBar.setProgress(position);
                    Audio540191.this.setCurrentTime("0:00");
                }
                if (Audio540191.this.audioService.isPlaying()) {
                    Audio540191.this.seekBar.postDelayed(Audio540191.this.progressRunner, 1000L);
                }
                return;
            }
            isDebugLoggingEnabled();
        }
    };

    /**
     * Example: title "Song", artist "Band", album "Live" give "Song (Band, Live)". A shareable URI
     * is appended after a space. An empty title falls back to the bare URI, and a null item to an
     * empty string. A non-empty result is wrapped in the listening_to text.
     */
    private String buildNowPlayingText(final AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor URI, yields the empty string
        // and no listening_to wrapping.
        String text = "";

        if (item == null || item.title == null || item.title.length() <= 0) {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        else {
            text = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            // The parentheses appear only when at least one of artist, album and year is set.
            // Example: title "Song" with only album "Live" gives "Song (Live)", and with no
            // metadata it stays "Song".
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                }
                else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                }
                else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        // The built text becomes the format argument of the listening_to resource.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request first so the rationale dialog, the permission result and onActivityResult
     * can all read it back. Storage write permission is checked next; without it the user is
     * asked, with a rationale dialog first when Android suggests one, and the request code is the
     * permission type so onRequestPermissionsResult knows which sound to set.
     */
    private void setSoundWithPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        // With storage access already granted, the sound
        // is set at once and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Any answer except positive drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audio540191.this.pendingPermissionType = -1;
                                        Audio540191.this.pendingTrackIndex = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the stored field, the type
                                        // set at the start of this method.
                                        ActivityCompat.requestPermissions(Audio540191.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio540191.this.pendingPermissionType);
                                        return;
                                    }
                                    default: {
                                        Audio540191.this.pendingPermissionType = -1;
                                        Audio540191.this.pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Audio540191.this.pendingPermissionType = -1;
                                Audio540191.this.pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system prompt is shown at once; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
        }
        else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets
            // nothing, but the pending fields are still cleared below.
            switch (pendingPermissionType) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio540191_PlaylistManager to load the saved playlist file, passing maxAgeMillis with
     * it; onCreate and onRestart pass one day, or 0 when a track info dialog is being restored.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.action.LOAD", null, this, Audio540191_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540191_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { metadataTask = null; }
    void clearPendingInfoItem() { pendingTrackInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * Shows a fetch result in dialog 2. The task and pending item are cleared at once, so a cancel
     * or onSaveInstanceState after this point finds nothing running; the dialog work is posted to
     * the main-thread handler, so it runs there whichever thread calls.
     */
    void showTrackInfo(final AudioItem pendingTrackInfoItem, final StreamInfo loadResult) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog rather than only dismissing it, so the next
                    // showDialog(3) creates a fresh one and onPrepareDialog starts a new fetch.
                    Audio540191.this.removeDialog(3);
                    String shoutcastText = "";
                    // No data, either null or the shared empty result compared by reference, gives
                    // a title-only dialog with no stream section.
                    if (loadResult == null || loadResult == StreamInfo.empty()) {
                        Audio540191.this.trackInfoTitle = pendingTrackInfoItem.title;
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune".
                            Audio540191.this.trackInfoTitle = pendingTrackInfoItem.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
                        }
                        else {
                            Audio540191.this.trackInfoTitle = pendingTrackInfoItem.title;
                        }
                        // Five lines joined by the platform line separator: online or offline from
                        // a nonzero status, current and unique listeners, peak, maximum and
                        // bitrate, each formatted by its own string resource.
                        shoutcastText = Audio540191.this.getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio540191.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + lineSeparator + Audio540191.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSeparator + Audio540191.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSeparator + Audio540191.this.getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    Audio540191.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so values from an earlier dialog do not
                    // reappear; onPrepareDialog hides these empty sections.
                    Audio540191.this.trackInfoArtist = "";
                    Audio540191.this.trackInfoAlbum = "";
                    Audio540191.this.trackInfoYear = "";
                    Audio540191.this.trackInfoDescription = pendingTrackInfoItem.description;
                    // Each new result starts the dialog scrolled to the top.
                    Audio540191.this.trackInfoScrollY = 0;
                    Audio540191.this.showingTrackInfo = true;
                    // Creates dialog 2 on first use through onCreateDialog; onPrepareDialog then
                    // fills it from the fields just set.
                    Audio540191.this.showDialog(2);
                    Audio540191.this.isNewHtml(pendingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it playColor; SEQUENTIAL and any other mode
     * restore the shuffle icon in accentColor. Returns quietly when the control is not in the
     * layout.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, redraws the icon, persists
     * the mode and optionally toasts. SHUFFLE reorders the activity's playlist, while the
     * service's playlist is reshuffled only when there is no activity playlist or hasSameOrder
     * reports a different order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                // Stored as the enum name under PLAYLIST_MODE, the form readSavedShuffleMode
                // parses with valueOf; commit writes synchronously before the toast.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // The options menu paths pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with playColor,
     * while OFF and any other mode use the plain icon in accentColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same sequence as setShuffleMode for the repeat mode, stored under REPEAT_MODE; the service
     * gets the mode through its own setRepeatMode while the activity's playlist field is set
     * directly.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or an
     * outside touch go to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this activity's
     * playlist. In every other case Play is shown.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean pauseShown = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (pauseShown) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (pauseShown) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Fixed build-time flags.
    private static boolean isPlaybackUiRefreshEnabled() {
        return true;
    }

    /**
     * Maps a track URI to its cache file path through the cache service and checks that the file
     * exists. Without a cache service, or with a null or empty URI, it answers false, which the
     * sync task reads as no cached file.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml, so while lastBadHtml is null
     * every non-null value counts as new. onPrepareDialog passes a live stream URI here and skips
     * the network query when the answer is false.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. The request is stored and a confirmation
     * dialog opens; on OK the settings screen for this package opens with request code 50, and
     * onActivityResult resumes through setSoundWithPermission, which may still ask for storage
     * permission. Negative or cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio540191.this.pendingPermissionType = -1;
                        Audio540191.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens this app's own write-settings page rather than a
                        // general list.
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        Audio540191.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio540191.this.pendingPermissionType = -1;
                        Audio540191.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio540191.this.pendingPermissionType = -1;
                Audio540191.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track the service
     * is on. If the service's playlist is not the same playlist as the new one, the method
     * returns without calling setPlaylist, so another activity's playback is left intact.
     */
    private void attachPlaylistToService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Skips index carry-over when the service already holds newPlaylist itself. Only
                // playerState is then copied across.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Prefers the service playlist's current index when it still points at the
                    // item being played. Otherwise the playing item is searched in the new
                    // playlist, by item and then by URI. Example: the service's index is -1 while
                    // it plays "b.mp3"; the new list holds that URI at 2, so its current index
                    // becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list can mark the row; this runs also
                // when the service already holds newPlaylist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives the new one
            // without any carried index or state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    /**
     * Sets playColor and accentColor and tints the player controls. -1 means derive playColor from
     * the primary colour of the toolbar theme attribute; without that attribute the previous
     * playColor stays. accentColor starts equal to playColor and becomes the theme's secondary
     * colour when a toolbar theme exists, with playColor passed as that lookup's second argument.
     */
    private void applyThemeColors(final int playColor) {
        if (playColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.playColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            this.playColor = playColor;
        }
        this.accentColor = this.playColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.playColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.playColor);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.playColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators get accentColor here; updateShuffleIndicator and updateRepeatIndicator
        // later switch an active mode to playColor.
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.playColor);
        }
    }

    /**
     * The ringtone type is 1, 2 or 4. The checks run in order: storage mounted, playlist
     * present, valid item, not a live stream, phone service present for ringtones. The first
     * failure shows a toast and stops.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            // An index outside the playlist yields null and the could-not-get-item toast.
            final AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without a phone.
                if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work itself runs in SetRingtoneService, which receives the item, the
                // playlist folder and the ringtone type; its RINGTONE_SET or ERROR broadcast goes
                // to SetRingtoneReceiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * The local current index moves first, even if nothing then plays. Playback starts only when
     * the adapter has an item at index and the service is known.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The adapter lookup doubles as a bounds check on index, and recyclerView must already
        // exist.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            // The service is given this playlist even if it was playing another, with startIndex 0
            // and auto-resume off, as in the other explicit play paths.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            // The play action and the class come from the service instance, and TRACK_INDEX
            // selects the track.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service's now-playing text.
            this.trackTitleView = null;
            // When not yet bound, binding with the same intent lets the connection callback
            // refresh the controls; when bound they refresh now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Example: "Audio" lower-cased gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException. Callers pass RingtoneManager types, not the 1 to 3 permission
     * types, where 3 would throw.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is updated even if the view is missing, so the text survives in saved state and
     * in later comparisons against no_track.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. A bare playlist carrying
     * id, source, saved modes and owner class goes into the manager's static slot, and the EXPAND
     * intent names the four parallel resource arrays and the file to save to afterwards. The
     * refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio540191_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio540191/playlist_14";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio540191_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540191_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540191_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540191_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540191_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540191_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listeners, and later
     * only swaps in the current playlist, then restores the saved scroll position. Pending
     * autoplay is handled here and in the service connection, and only once both playlist and
     * service are known, so whichever arrives second starts it. Autoplay does not interrupt a
     * service playing or paused on this same playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio540191));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                this.playTrackAt(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * A named preferences file, separate from the per-activity file used for the list position; it
     * holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. readSavedRepeatMode falls back to OFF when nothing is stored and
     * returns null only without a preferences object, so the playlist, then the service, then OFF
     * are consulted only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
     * setRepeatMode stores name(), which valueOf parses back.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (audioPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Parsed the same way; PLAYLIST_MODE holds the ShuffleMode name written by setShuffleMode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (audioPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first fully visible row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * getPreferences gives a file private to this activity. It stores the first fully visible row,
     * 0 when no row is fully visible, and with a playlist also its player state name and current
     * index, committed at once.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Returns true whenever the service holds a playlist that isSameAs this one, whatever the
     * playback state; it does not tell whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions always allow writing settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a telephony radio, such as a Wi-Fi-only tablet.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager is treated as having
        // phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (this.blinkRunner != null) {
            this.blinkRunner.start();
        }
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu can replay it.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh view and clears any recorded request, so a later menu creation does
     * not show progress.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play and pause buttons in line with the service, and
     * does nothing without a seek bar in the layout. When the service is absent or on another
     * playlist, everything resets to an idle no_track state and the list is redrawn; otherwise the
     * bar is enabled, sized to the track duration and positioned, and the progress runner starts
     * while playing.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is replaced only when no view was cached, nothing was set, or it reads
            // no_track, so an error message or broadcast title set earlier stays.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            String totalTime;
            // A duration of -1 means unknown and shows 0:00.
            if (duration != -1) {
                totalTime = TimeFormatter.format(duration);
            }
            else {
                totalTime = "0:00";
            }
            this.setTotalTime(totalTime);
            // Progress updates continue through progressRunner only while the service is playing.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressRunner, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // A new listener replaces the previous one on every call.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags act, since progress set by code arrives with fromUser false.
                // Seeking reaches the service only when it is on this playlist, but the label
                // follows the drag either way.
                if (fromUser && Audio540191.this.audioService != null) {
                    if (Audio540191.this.isCurrentPlaylistPlaying()) {
                        Audio540191.this.audioService.seekTo(progress);
                    }
                    Audio540191.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Puts the playlist in the manager's static slot before starting the SAVE intent, which names
     * the same file used for loading; PlaylistManagerReceiver takes no action on the
     * PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.action.SAVE", null, this, Audio540191_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540191_playlist.json");
        Audio540191_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Sets the label back to visible so it does not stay hidden when the timer stops mid-blink.
     */
    private void stopTitleBlink() {
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps play the tapped track; a negative position, such as RecyclerView.NO_POSITION, is
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids select the action and the item id carries the row, which onContextItemSelected
     * decodes: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share.
     * Nothing is added for an index outside the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Analytics labels: the activity title string and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio540191_activity_title);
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
     * Class names of parent activities come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. With the grant now present and a request pending, it
     * continues through setSoundWithPermission; without the grant the request is dropped. Every
     * code also reaches the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play hands the service this playlist and starts the play action at the playlist's
            // current index, or 0 without a playlist, with player type 0. Before the service
            // connects the tap does nothing.
            case R.id.play: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // When the service plays this playlist, prev goes to the service. Otherwise only the
            // local current index moves and the list is redrawn, so the highlight moves without
            // starting playback.
            case R.id.prev: {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            // Next works the same way, advancing with reason MANUAL.
            case R.id.next: {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode; any mode other than
            // SEQUENTIAL turns shuffle off.
            case R.id.indicator_shuffle: {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            case R.id.indicator_repeat: {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Decodes context menu choices: the group id picks the action. Group 6 opens the track info
     * flow, groups 1 to 3 set a sound after the needed permissions, 4 shares, 11 to 19 drive cache
     * and playback actions, and unknown groups go to the superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The item id carries the track index, set by menu.add(group, position, …). An id of -1 is left
        // to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Showing dialog 3 starts the fetch, since onPrepareDialog reads pendingTrackInfoItem and
        // launches the matching task.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Write-settings permission is checked first; once present, setSoundWithPermission
            // checks storage permission and then calls setRingtone.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Share text comes from buildNowPlayingText; an item without title or URI falls back
            // to listening_to with the app name. The intent is a plain-text ACTION_SEND.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlayingText = this.buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.themeStyle));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and plays it afterwards. The play intent is
            // wrapped in a service PendingIntent with its own request code, and so is the playlist
            // load intent carried inside it, so the two do not replace each other. The bound cache
            // service receives the PendingIntent directly, or a DOWNLOAD intent carries it
            // otherwise.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540191_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio540191_PlaylistManager.createLoadIntent(this, "Audio540191_playlist.json");
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(item.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Downloads a remote, non-live track without playing, through the bound service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.downloadFile(item.uri);
                    }
                }
                break;
            }
            // Cancels a download only through a bound cache service.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups play the row, as a tap does.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Groups 16 and 17 act only when the row is the service's current track on this
            // playlist, pausing or stopping it.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restarts a track: the current track seeks to 0 and its cached progress is cleared,
            // while another track has only its cached progress cleared, which needs the cache
            // service. The list redraws only when something changed.
            case 18: {
                boolean changed = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            final Intent deleteIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteCached(item.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the screen, restores saved state, then gets a playlist by one of three routes. If the
     * manager is already loading or expanding, its broadcast will deliver the playlist. An
     * expandable playlist is loaded from its saved file, and a fixed one is built from the
     * resource arrays at once and shown.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio540191_activity_title);
        // The music controls layout is inflated into the stub before the buttons are looked up,
        // since the buttons live in it.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id set in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeStyle == -1) {
            this.themeStyle = AppDefaults.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when a dialog was showing or a fetch was pending, which
        // later selects a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Extras are read only on a fresh start, so recreation does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is busy no load is started; a fresh start computes the expandable
        // flags from the resource arrays, and an expansion in progress shows the refresh progress.
        if (Audio540191_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // value.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio540191_track_types, R.array.Audio540191_track_files);
            }
            if (Audio540191_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540191_track_types, R.array.Audio540191_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed when a track info dialog is showing or being
                // restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built from the four resource arrays with the saved modes and
                // shown immediately; onStop does not save it through the manager.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio540191/playlist_14";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio540191_track_files, R.array.Audio540191_track_titles, R.array.Audio540191_track_descriptions, R.array.Audio540191_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        }
        this.setVolumeControlStream(3);
        // The banner loads into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives colours from the theme until onToolbarSwatchReady supplies a swatch colour.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialog factory: 2 is the track info dialog and 3 the fetch progress dialog. Each is
     * created once per id until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo so the dialog is not restored after
                // recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio540191.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio540191.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so a later request builds a fresh one; with no task set, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio540191.this.metadataTask != null) {
                            Audio540191.this.metadataTask.cancel(true);
                            Audio540191.this.metadataTask = null;
                            Audio540191.this.pendingTrackInfoItem = null;
                            Audio540191.this.removeDialog(3);
                        }
                    }
                });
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
     * Shows share as an action button when showShareAction is set, keeps refresh only for
     * expandable playlists, and replays a refresh progress request recorded before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the banner again into contentAdLayout when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Saves the list position first so it can be restored after the expanded playlist
            // replaces the adapter's data.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            // The shuffle items change the mode and still report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text, wrapped in listening_to
                // unless it is no_track, plus the URI of a remote current item. Without a track in
                // the service the local current item is described, and with nothing at all
                // listening_to with the app name is used.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.themeStyle));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Prepares the managed dialogs each time they show; dialog 3 starts the fetch for
     * pendingTrackInfoItem with a task chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the track-info dialog from the trackInfo* fields. Each section, with its
                // heading, divider and text, is hidden (GONE) when its value is empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        }
                        else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout, when
                            // scrollTo has content to move.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio540191.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml, in which case
            // the dialog opens with empty stream data. Asset items are read through AssetInfoTask
            // and everything else through RemoteInfoTask; results return through the listener
            // objects to this activity.
            case 3: {
                final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
                if (pendingTrackInfoItem != null) {
                    if (pendingTrackInfoItem.type.isLiveStream()) {
                        if (this.isNewHtml(pendingTrackInfoItem.uri)) {
                            this.pendingTrackInfoItem = pendingTrackInfoItem;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio540191_StreamInfoListener(this, pendingTrackInfoItem));
                            this.metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                        }
                        else {
                            this.showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                        }
                        break;
                    }
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final Audio540191_TrackInfoListener remoteInfoCompleteListener = new Audio540191_TrackInfoListener(this, pendingTrackInfoItem);
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(remoteInfoCompleteListener);
                        this.metadataTask = assetInfoTask;
                        try {
                            final String uri = pendingTrackInfoItem.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // On failure the request is cleared, and the dialog removal and error
                            // toast are posted to the main thread.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio540191.this.removeDialog(3);
                                        Toast.makeText(Audio540191.this, Audio540191.this.getString(R.string.error_loading_file) + ":\n\n" + pendingTrackInfoItem.uri, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                    }
                    final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoCompleteListener);
                    this.metadataTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                    break;
                }
                // No item to fetch, for example after a restore without one, so the progress
                // dialog is removed and the user is told.
                if (this.handler != null) {
                    this.handler.post(new Audio540191_TrackInfoErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu items matching the current modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                final MenuItem checkedItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the permission type stored by setSoundWithPermission, and type 3
        // maps to ringtone type 4. A result is used only when the first entry is granted. A
        // denied or empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including codes passed to the superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to the screen re-syncs an expandable playlist from the manager's stored status:
     * EXPANDED expands again and SAVED reloads with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio540191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the flags onCreate reads back. The scroll offset is
     * read from the live view only while the dialog shows; otherwise the key is absent and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with the START action unless a binding exists or is pending, binds the
     * cache service, registers the three local receivers when not yet registered, and refreshes
     * the controls, which show idle until the connection callback runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the binding was requested, so cacheBound is set before the
        // connection arrives and onStop knows to unbind.
        if (!cacheBound)
            cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receives state, position, now-playing text, track and error broadcasts from the audio
        // service.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Receives the manager's load, save, expand and error results.
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved first unless the manager is
     * already saving or expanding. Cached views are dropped so the next start looks them up again,
     * and the refresh progress and blink stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio540191_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A connected or still pending binding is unbound. Both flags are reset so the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
        this.stopTitleBlink();
    }

    /**
     * A swatch of -1 leaves the controls background as it was; playColor goes to applyThemeColors,
     * where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int playColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(playColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, reapply the saved modes, reconcile it with the service and redraw, and LOADED also
     * saves it back. NOT_LOADED rebuilds by expanding, and ERROR with ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: the service gets the new playlist
                // afterwards only if it had none or was playing the old version of this one.
                final boolean useService = Audio540191.this.audioService != null && (Audio540191.this.audioService.getPlaylist() == null || Audio540191.this.audioService.getPlaylist().isSameAs(Audio540191.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio540191.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio540191.this.getShuffleMode();
                final Playlist currentPlaylist = Audio540191_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio540191.this.playlist = currentPlaylist;
                    // The saved modes override whatever the loaded playlist carried.
                    Audio540191.this.playlist.repeatMode = repeatMode;
                    Audio540191.this.playlist.shuffleMode = shuffleMode;
                    Audio540191.this.attachPlaylistToService(Audio540191.this.playlist);
                    Audio540191.this.refreshAdapter();
                    Audio540191.this.updateModeIndicators();
                    Audio540191.this.savePlaylist();
                    if (useService) {
                        Audio540191.this.audioService.setPlaylist(Audio540191.this.playlist);
                        Audio540191.this.audioService.startIndex = 0;
                    }
                    isPlaybackUiRefreshEnabled();
                    Audio540191.this.updatePlaybackUi();
                    isDebugLoggingEnabled();
                    // A paused service on this playlist resumes the blinking label after the
                    // reload.
                    if (Audio540191.this.audioService != null && Audio540191.this.isCurrentPlaylistPlaying() && Audio540191.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio540191.this.startTitleBlink();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no playlist could be loaded, it is rebuilt by expansion.
                Audio540191.this.expandPlaylist();
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED repeats the LOADED steps without saving, then hides the refresh
                // progress even when no playlist came back.
                final boolean useService = Audio540191.this.audioService != null && (Audio540191.this.audioService.getPlaylist() == null || Audio540191.this.audioService.getPlaylist().isSameAs(Audio540191.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio540191.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio540191.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio540191_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio540191.this.playlist = expandedPlaylist;
                    Audio540191.this.playlist.repeatMode = repeatMode;
                    Audio540191.this.playlist.shuffleMode = shuffleMode;
                    Audio540191.this.attachPlaylistToService(Audio540191.this.playlist);
                    Audio540191.this.refreshAdapter();
                    Audio540191.this.updateModeIndicators();
                    if (useService) {
                        Audio540191.this.audioService.setPlaylist(Audio540191.this.playlist);
                        Audio540191.this.audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                Audio540191.this.hideRefreshItem();
            }
            else if (!"com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.velvino.lguklaprojectoffln.Audio540191.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status string that is not a PlaylistStatus name; only
                // ERROR_EXPANDING changes the screen.
                final String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio540191.this.hideRefreshItem();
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
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, and ignores every broadcast while the service
     * is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio540191.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; a missing extra makes valueOf
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and the new title, stops blinking and zeros
                    // the position.
                    case Preparing: {
                        if (Audio540191.this.audioService != null) {
                            Audio540191.this.setTrackTitle(Audio540191.this.audioService.getNowPlayingText());
                        }
                        Audio540191.this.updatePlayPauseButtons(true);
                        Audio540191.this.stopTitleBlink();
                        if (Audio540191.this.seekBar != null) {
                            Audio540191.this.seekBar.setProgress(0);
                        }
                        Audio540191.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and shows play; a shown title is blanked, while
                    // no_track stays.
                    case Stopped: {
                        Audio540191.this.resetProgress();
                        Audio540191.this.updatePlayPauseButtons(false);
                        Audio540191.this.stopTitleBlink();
                        if (Audio540191.this.statusText != null && !Audio540191.this.statusText.equals(Audio540191.this.getString(R.string.no_track))) {
                            Audio540191.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the progress runner.
                    case Playing: {
                        isPlaybackUiRefreshEnabled();
                        Audio540191.this.updatePlaybackUi();
                        Audio540191.this.updatePlayPauseButtons(true);
                        Audio540191.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio540191.this.updatePlayPauseButtons(false);
                        Audio540191.this.startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change so row icons follow playback.
                final RecyclerView.Adapter adapter = Audio540191.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION, default 0, updates the bar and label; without a seek bar nothing
                // changes.
                if (Audio540191.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    Audio540191.this.seekBar.setProgress(position);
                    Audio540191.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isDebugLoggingEnabled();
            }
            else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String nowPlayingText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title is
                // shown, the title is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio540191.this.getString(R.string.no_track);
                }
                else if (Audio540191.this.audioService != null && Audio540191.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio540191.this.statusText != null && !Audio540191.this.statusText.equals(Audio540191.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio540191.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action) && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since TRACK_CHANGED is excluded by the condition; the
                // service's message goes to the title line.
                final String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio540191.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with playback
     * state, returning true when any record changed. It reads playlist, cacheService and
     * audioService through its activity field, which must be set before execute. onPostExecute
     * redraws the list on the main thread when something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio540191 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changed = false;
            // canUseCache decides whether cached files count, and canDownload whether queued
            // downloads may start.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean storageAvailable = NetworkState.canUseCache();
                final boolean downloadAllowed = NetworkState.canDownload();
                if (this.activity.audioService != null) {
                    final boolean isActivePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is the comparison
                    // item and isActivePlaylist is false, so no record is treated as current.
                    final AudioItem currentItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // The loop stops at the next item once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrent = item.matches(currentItem);
                        if (this.activity.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A complete record whose file is absent, or whose cache cannot be
                            // used, is marked incomplete. A DOWNLOADED record that is not complete
                            // becomes complete when its file exists, or falls back to NONE.
                            if (cacheItem.complete) {
                                if (!(storageAvailable && this.activity.isCachedFilePresent(uri))) {
                                    this.activity.cacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.activity.isCachedFilePresent(uri)) {
                                    this.activity.cacheService.setItemComplete(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // state comes from the record fetched before this pass changed it.
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued remote, non-live items start downloading when downloads are
                            // allowed. A PLAYING or STREAMING record that is not the current item
                            // of the active playlist is set to STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                                this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, unchanged otherwise.
                        if (isActivePlaylist && isCurrent) {
                            final CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the file consistency checks run.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (this.activity.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                if (storageAvailable && this.activity.isCachedFilePresent(uri)) {
                                    continue;
                                }
                                this.activity.cacheService.setItemComplete(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && this.activity.isCachedFilePresent(uri)) {
                                    this.activity.cacheService.setItemComplete(uri, true);
                                }
                                else {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * result is the Boolean from doInBackground; a cancelled task, no change or a missing list
         * skips the redraw.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
