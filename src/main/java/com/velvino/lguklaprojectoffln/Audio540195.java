/*
 * Runs a music player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and listens on a LocalBroadcastManager for
 * service, playlist-manager and ringtone events. When Playlist.isExpandable reports false,
 * onCreate builds the playlist directly from the Audio540195 track resource arrays. Otherwise
 * Audio540195_PlaylistManager loads or expands it and hands it back through its static
 * getLoadedPlaylist slot when PlaylistManagerReceiver sees PLAYLIST_LOADED or PLAYLIST_EXPANDED.
 * onStart binds the services and registers the receivers, and onStop undoes both, so playlist,
 * audioService and the cached views are shared state that each callback checks for null.
 * Context-menu actions set a track as a ringtone, notification or alarm sound after a chain of
 * write-settings and storage permission steps, share a track, show a track-info dialog filled by
 * background tasks, or drive downloads and playback of one item.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and indicator buttons, and as the item-click and
 * context-menu listener that PlaylistAdapter rows call back into, so taps, long presses and button
 * presses all end in methods of this activity.
 */
public class Audio540195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes passed to ActivityCompat.requestPermissions. The same values also select the
     * sound type in applyWithPermission and are matched in onRequestPermissionsResult, so they
     * must stay distinct from each other and from the -1 "nothing pending" marker.
     */
    private static final int FILE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int FILE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int FILE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog path. TRACK_INFO shows
     * the filled info view. GETTING_TRACK_INFO is the indeterminate progress dialog, and preparing
     * it is what starts the background lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created during field initialisation, which runs on the thread that constructs the activity,
     * so runnables posted to it from the track-info path run there rather than on a task thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * pendingPermissionType and pendingTrackIndex record which sound action and which row were
     * asked for while a permission dialog or the settings screen is open. A value of -1 in either
     * means nothing is pending, and the result handlers reset both to -1 when they finish.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * <p/>
     * The playlist we are acting upon.
     */
    private Playlist playlist;

    /**
     * <p/>
     * The cache service we are interacting with.
     */
    private AudioCacheService audioCacheService;

    /**
     * <p/>
     * The cache request we're using to communicate with the cache service.
     */
    private CacheRequest cacheRequest;

    /**
     * <p/>
     * The audio service we are interacting with.
     */
    private AudioService audioService;

    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate. All three receivers registered in onStart go through this in-process
     * manager, so the service events only reach them when they are sent as local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * <p/>
     * True if we're bound to the service, false otherwise.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bindService call is made and cleared only in onStop. It keeps onStart from
     * binding a second time and lets onStop unbind a connection whose onServiceConnected has not
     * run yet.
     */
    private boolean bindPending = false;
    /**
     * Holds the result of bindService for the cache service and is set again in its
     * onServiceConnected. onStop unbinds only when it is true, and a failed bind leaves it false
     * so the next onStart tries again.
     */
    private boolean cacheBound;

    /**
     * <p/>
     * UI Components
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Last text given to setTitleText. It is kept even when the title view is missing, so
     * refreshPlaybackUi and the receivers can compare it with the no_track string, and it is saved
     * with the instance state.
     */
    private String statusText;

    private SeekBar seekBar;
    /**
     * Flipped on each blink tick so the current-time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkState = false;

    /**
     * Assigned in onCreateOptionsMenu only when a refresh is needed and left null otherwise. A
     * null value makes startRefreshAnimation defer the animation by setting progressActive
     * instead.
     */
    private MenuItem refreshMenuItem;

    private Toast toast = null;

    /**
     * applyToolbarColors always overwrites accentColor in onCreate. primaryColor keeps this
     * initial value only when the toolbar theme attribute resolves to 0 and no swatch color
     * arrives.
     */
    private int accentColor = -536870913;

    private int primaryColor = -536870913;

    /**
     * Each of the first four flags gates both adding its context-menu entry and acting on it in
     * onContextItemSelected. shareMenuEnabled instead decides whether the toolbar share item is
     * kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * autoPlayPending asks for track 0 to be played once both the playlist and the bound service
     * exist. progressActive remembers a refresh animation requested before the menu existed.
     * needRefresh keeps the refresh item in the options menu.
     */
    private boolean autoPlayPending;
    private boolean progressActive;
    private boolean needRefresh;

    /**
     * <p/>
     * If using the playlist manager it may need to be expanded.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog is on screen. Its OK and cancel listeners clear it, it survives
     * recreation through the bundle, onPrepareDialog fills the view only when it is set, and in
     * onCreate it changes the age limit passed to the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * <p/>
     * Track info shown in the track info dialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog reapplies it after filling the text, so recreation keeps the
     * reading position.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the info dialog. Any null or empty value hides its heading, divider and text
     * row in onPrepareDialog; the title instead falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value goes into the saved state as a
     * Parcelable, and onCreate treats a restored one as an info dialog in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream page address that last yielded no stream info; isNewHtml compares against it to avoid
     * fetching that page again. Being volatile, a write made on another thread is visible when
     * isNewHtml reads it on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * <p/>
     * Index of track to auto play.
     */
    private int autoPlayTrack = -1;

    /**
     * <p/>
     * True while the activity is retained for a configuration change.
     */
    private boolean retainingConfig;
    private static boolean firstLaunch = true;

    /**
     * <p/>
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes through the binder's serviceRef, and the steps below
            // still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist sharing below, so isPlayingThisPlaylist
            // compares the service with our list as it stood before any adoption.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service on our list brings back the blinking time display, the same cue
                // the STATE_CHANGED receiver gives for Paused.
                startBlink();
            }
            // If the service already holds a non-empty list that isSameAs as ours, we adopt
            // its instance so the index and state are shared. If it holds none, it gets ours. A
            // service holding a different list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Wherever this activity hands a list to the service, it also resets
                    // startIndex to 0 and switches auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // The intent's track takes priority over autoPlayPending. It plays only when the
                // service is stopped, or paused on another list, so a paused session on our list
                // is not restarted; in every case the request is consumed. Example: AutoPlayTrack
                // 3 with the service paused on this list leaves it paused and sets autoPlayTrack
                // back to -1.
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
            // Indicators are redrawn once the service is connected, from the same mode lookup the
            // buttons use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * <p/>
     * Used to run a simple blinker.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * <p/>
     * The runnable that sets the current time on screen.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Resolved in onCreate through AppDefaults.getAppNameId when still -1, and later passed to
     * AppDefaults.getAppName to build the share text fallback.
     */
    int toolbarTheme = -1;
    private int toolbarColor;

    /**
     * <p/>
     * Handle the results of the write settings request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The result code is not read. Permission is checked again with canWriteSettings: when
        // granted and both pending values are set, the flow continues into applyWithPermission,
        // which may still need the storage permission; when refused, the pending request is
        // dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        applyWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * <p/>
     * Build the now playing string based on what we have.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text is built as the title, then a parenthesised list of whichever of album, artist
        // and year are non-empty, joined by ", ". Example: title T, no album, artist A and year Y
        // give "T (A, Y)"; with only the year, "T (Y)".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumAvailable = ((album != null) && (album.length() > 0));
                boolean artistAvailable = ((artist != null) && (artist.length() > 0));
                boolean yearAvailable = ((year != null) && (year.length() > 0));

                if (albumAvailable || artistAvailable || yearAvailable) {
                    String titleString = title + " (";

                    if (albumAvailable) {
                        titleString += album;

                        if (artistAvailable) {
                            titleString += ", " + artist;
                        }

                        if (yearAvailable) {
                            titleString += ", " + year;
                        }
                    } else if (artistAvailable) {
                        titleString += artist;

                        if (yearAvailable) {
                            titleString += ", " + year;
                        }
                    } else if (yearAvailable) {
                        titleString += year;
                    }

                    titleString += ")";

                    title = titleString;
                }

                // Remote items also carry their URI after the title, separated by a single space,
                // so the shared text points at the source.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                // Without a title, the item's URI alone is used and the remote suffix step is
                // skipped; a null or empty URI leaves the result empty.
                String fileName = item.uri;

                if ((fileName != null) && (fileName.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Returns the listening_to format, never the bare title, or "" when there is no text.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * <p/>
     * Return an event name for reporting analytics.
     */
    private static String getEventName() {
        // Lower-casing the literal means the result is always audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * <p/>
     * We need to request permission to save files. Once we have the permission, the passed
     * pendingPermissionType is used to set the sound type and the trackIndex is used to
     * find the track in the playlist.
     */
    private void applyWithPermission(int pendingPermissionType, int trackIndex) {
        // The pending pair is stored first, so whichever path finishes the request, the permission
        // result or the return from the settings screen, can find the track again.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = trackIndex;
        //
        // The file needs to be saved. See if we have writing permissions.
        //
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // A positive answer requests the permission with the pending type
                                // as the request code. Negative or any other button drops the
                                // pending request, as does cancelling the dialog below.
                                ActivityCompat.requestPermissions(Audio540195.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio540195.this.pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio540195.this.pendingPermissionType = -1;
                                Audio540195.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio540195.this.pendingPermissionType = -1;
                        Audio540195.this.pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType
                );
                return;
            }
        }

        // With the permission already held, the type maps straight to a RingtoneManager constant.
        // An unknown type sets nothing but still clears the pending pair below.
        switch (pendingPermissionType) {
            case FILE_PERMISSION_REQUEST_RINGTONE: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case FILE_PERMISSION_REQUEST_NOTIFICATION: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case FILE_PERMISSION_REQUEST_ALARM: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored; any other index is played through playTrack, which itself
        // does nothing when the adapter has no item there.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * <p/>
     * Build the context menu for an item in the list.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added with the action as the group id and the track index as the item id,
        // which is how onContextItemSelected recovers both. Track info (group 6) is added only
        // when the item exists, ringtone also needs telephony, and an invalid index leaves the
        // menu empty.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * AndromoActivity method overload.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540195_activity_title);
    }

    /**
     * AndromoActivity method overload.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * AndromoActivity method overload.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * <p/>
     * AndromoActivity method overload.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array that is read again on each call.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * AndromoActivity method overload.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * AndromoActivity method overload.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * AndromoActivity method overload.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * <p/>
     * Ask the playlist manager to load the saved playlist if it isn't older than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        // Sends a LOAD request to the playlist manager service, naming the JSON file and the
        // maximum age in milliseconds. PlaylistManagerReceiver then handles PLAYLIST_LOADED by
        // adopting the loaded list and PLAYLIST_NOT_LOADED by calling expandPlaylist.
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.action.LOAD",
                null, this, Audio540195_PlaylistManager.class);

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540195_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * <p/>
     * Fill the track info fields from a live stream's info.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // An info object that is the StreamInfo.empty() instance, compared by reference, is
        // treated like null, and the dialog shows only the item title. Otherwise the song title
        // follows a blank line, and the shoutcast block lists status, current and unique
        // listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream info carries no artist, album or year, so these are set empty and onPrepareDialog
        // hides their rows; only the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { trackInfoTask = null; }
    void clearPendingInfoItem() { pendingTrackInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * <p/>
     * Show the track info dialog for a live stream.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once, while the dialog swap is posted to the
        // handler: there the progress dialog is removed, the fields are filled, the scroll is
        // reset, and the info dialog is shown.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon tinted with the accent color, while SHUFFLE keeps
        // whatever icon is set and tints it with the primary color, so the tint alone marks the
        // mode.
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Both the activity's playlist and the service's playlist get the new mode. The service
        // list is shuffled only when its order differs from the freshly shuffled local list, or
        // when there is no local list, so a list that already matches is not reshuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE by enum name, and getSavedShuffleMode reads it
        // back with valueOf, so renaming an enum constant would make a stored value throw on the
        // next read.
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in
        // the primary color, and ALL_TRACKS the plain repeat icon in the primary color.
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, the repeat mode is passed to the service through setRepeatMode rather
        // than set on its playlist; it is also set on the local playlist and stored under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by its which argument. The
        // cancel listener covers dismissal by the back key or outside touches.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * <p/>
     * True if the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service to turn the name into a path. It returns false for a null or
        // empty name or an unbound service, and otherwise checks that the file exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * <p/>
     * True if the given page differs from the last one that gave no stream info.
     */
    private boolean isNewHtml(String html) {
        // Null is never new. Any other string is new unless it equals lastBadHtml, and a null
        // lastBadHtml makes every non-null string new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * <p/>
     * Hand the playlist to the audio service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not newPlaylist itself, the current track is
                // carried into newPlaylist, but only if the service list isSameAs as
                // newPlaylist. Otherwise the return leaves the service on its own list.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's current index and checks that this slot still
                    // holds the item the service is playing. If not, the playing item is looked up
                    // in the new list, first as an item and then by URI. Example: service index 2
                    // holding the playing item gives index 2; if it does not match and the new
                    // list has that item at 5, index 5 is used; if no lookup finds it, the new
                    // list's index is left alone.
                    int prevPlayIndex = servicePlaylist.getCurrentIndex();
                    if (prevPlayIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(prevPlayIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            prevPlayIndex = newPlaylist.indexOf(currentItem);
                            if (prevPlayIndex == -1) {
                                prevPlayIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            prevPlayIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(prevPlayIndex)) {
                        newPlaylist.setCurrentIndex(prevPlayIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service held no list or the lists matched. The service then
            // receives newPlaylist with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // A single Toast is reused, so a quick second message replaces the text of the first
        // instead of queueing another toast behind it.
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

    private void setTotalTime(String text) {
        // The view is looked up on first use and cached; when the layout lacks it, the call does
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later no_track comparisons see the
     * latest status.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * <p/>
     * Start playing the given track of our playlist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local current index is set first, even when the adapter or service is missing,
            // so a later press of the play button starts from this track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback goes through a startService intent carrying the track index, sent after our
        // playlist has been handed to the service.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView makes refreshPlaybackUi treat the title as unset and replace it
            // with the service's now-playing text.
            titleView = null;
            // When not bound, the same play intent is used to bind, and refreshPlaybackUi then
            // runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        // Maps the alarm, ringtone and notification types to their display strings. Any other type
        // throws IllegalArgumentException, so callers must pass one of those three RingtoneManager
        // constants.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * <p/>
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540195_PlaylistManager.class);
        // A playlist built from only the fixed id, modes and owner class is placed in the
        // manager's static slot before the request. The intent names the four resource arrays to
        // expand from and asks for a save after expanding; PlaylistManagerReceiver handles the
        // PLAYLIST_EXPANDED reply.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio540195/playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio540195_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540195_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540195_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540195_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540195_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540195_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation starts now and is stopped when the EXPANDED or ERROR_EXPANDING
        // broadcast arrives.
        startRefreshAnimation();
    }

    /**
     * <p/>
     * Show the playlist in the list and start any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use with this activity as its three listeners; later
        // calls only swap the new playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540195));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // When the service is not bound yet, auto play waits for onServiceConnected. Example of
        // the operator order: stopped, or paused and on another list; && binds before ||, so a
        // service paused on this same list is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getSettings() {
        // A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; MODE_PRIVATE keeps it
        // readable only by this app.
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved value comes first. The playlist, service and OFF fallbacks apply only when the
        // saved lookup returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getSettings();
        // With no stored value, the default OFF name is parsed, so only a null preferences object
        // gives null. A stored name that is not an enum constant makes valueOf throw.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getSettings();
        // Same rule as the repeat mode: a missing key parses the SEQUENTIAL default, and an
        // unknown stored name throws.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own file, separate from the "AudioActivity"
        // settings in getSettings.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // A missing key restores the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Records the first fully visible row, using 0 when there is none, plus the playlist's
            // player state and current index. In this class only listIndex is read back, by
            // restoreListPosition.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * <p/>
     * True if the audio service is playing our playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // The central test that gates UI updates and controls; it is false while either the
        // service or our playlist is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a user-granted special permission in API 23 (M), so on earlier
        // versions true is returned without asking.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only a device reporting PHONE_TYPE_NONE
        // is excluded, which hides the ringtone entry and refuses ringtone setting in setAsSound.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean startWhenReady;
        // With the menu item present, its action view is expanded at once and the deferred flag is
        // cleared. Without it, the flag is set so onCreateOptionsMenu starts the animation once
        // the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressActive = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * <p/>
     * Bring the seek bar, times, title and buttons in line with the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch, where our list is in the service. The seek range is the track
            // duration, and the title is replaced only when it is unset or shows no_track, so a
            // status such as an error message from the ERROR broadcast stays on screen.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call. A user drag seeks the service only
                // while our list is playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle branch: controls are disabled and reset to 0:00, the title shows no_track,
            // blinking stops, and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * <p/>
     * Ask the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        // The playlist to save travels through the manager's static slot rather than the intent,
        // so it is set just before startService.
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.action.SAVE",
                null, this, Audio540195_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540195_playlist.json");
        Audio540195_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlink() {
        // Acts only once the time view is known. The view is forced visible after stopping, so a
        // stop during the invisible phase does not leave the time hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands our playlist to the service and resumes from the playlist's current index, or
        // 0 when there is none, with player type 0 in the intent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent to the service without checking which list it is playing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When our list is playing, previous and next become service actions. Otherwise they
            // only move the local current index and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int toastID = R.string.error_no_playlist;
                Toast.makeText(this, toastID, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int toastID = R.string.error_no_playlist;
                Toast.makeText(this, toastID, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so it flips relative to what was last saved, not
            // to the playlist's own field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
        // The row's track index arrives as the item id and the action as the group id. Groups this
        // switch does not list, and an item id of -1, go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm each check WRITE_SETTINGS first. If granted,
                // they go on to the storage permission check; if not, the user is sent to the
                // settings screen and onActivityResult resumes the request.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(FILE_PERMISSION_REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(FILE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(FILE_PERMISSION_REQUEST_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // Share uses buildNowPlayingText, or the app name inside listening_to when
                        // that is empty, and starts a plain-text ACTION_SEND activity. A missing
                        // playlist or item shows an error toast instead.
                        String nowPlaying = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    String appName = AppDefaults.getAppName(this, toolbarTheme);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                int toastID = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, toastID, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int toastID = R.string.error_no_playlist;
                            Toast.makeText(this, toastID, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info only records the item and shows the progress dialog; preparing
                    // that dialog in onPrepareDialog starts the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Download-then-play applies only to remote items that are not live
                        // streams. Two PendingIntents are built: one that reloads the saved
                        // playlist, embedded in the play intent, and the play intent itself,
                        // passed to the cache service along with the download request.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from RequestCodes.next keep these PendingIntents
                            // from matching earlier ones built from equal intents.
                            int requestCode = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                        itemPlaylist.id);
                            }

                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio540195_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", trackTitle);
                            }

                            Intent playlistLaunchIntent;

                            playlistLaunchIntent = Audio540195_PlaylistManager.createLoadIntent(this,
                                    "Audio540195_playlist.json");

                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLaunchIntent, 0));

                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound, the request is a direct call.
                                // Otherwise the same request is sent as a DOWNLOAD intent that
                                // also starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                int toastID = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, toastID, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // A plain download for remote items that are not live streams, without auto
                    // play; it is sent by direct call or by intent depending on whether the cache
                    // service is bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        Intent cacheIntent = new Intent(
                                                "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY",
                                                false);

                                        startService(cacheIntent);
                                    } else {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; when it is not bound, the request is
                    // ignored.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }
                case 14:
                case 15: {
                    // Both groups play the chosen track the same way a row tap does.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause acts only when the chosen row is the current track of the list the
                    // service is playing; any other row is ignored.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);

                                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 17: {
                    // Stop follows the same rule as pause: only the service's current track of our
                    // list reacts.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);

                                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());

                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                }
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needNotification = false;
                            // Restart: on the current playing row the service seeks to 0 and the
                            // cached progress is zeroed; on any other row only the cached progress
                            // is zeroed, which needs the cache service. The rows are redrawn only
                            // when something changed.
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                }

                                needNotification = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                needNotification = true;
                            }

                            if (needNotification) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting the cached copy goes through the bound service, or, when it
                            // is not bound, through a DELETE intent that starts it.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                        audioItem.uri);

                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }

                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Handled groups report true even when their guards skipped the action, so the
            // superclass never sees them.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers through this manager, so it must exist before the first
        // onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540195_activity_title);

        // The music controls are inflated from a stub before the buttons are looked up, since the
        // play, pause and other controls live in that inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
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

        // Unlike the buttons, the recycler view is used without a null check, so the audio_main
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = AppDefaults.getAppNameId(this);
        }

        boolean showingInfo;
        // On recreation the info-dialog fields, status text, refresh flags and expandability come
        // back from the bundle. A restored pending lookup also counts as showing info.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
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
                setTitleText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = this.getIntent();
        // The auto-play index is read only on a fresh start, so a rotation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is requested from the saved
        // file. The age limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int and
        // widened to long, or 0 while the info dialog is involved. A non-expandable list is built
        // at once from the four resource arrays.
        if (!Audio540195_PlaylistManager.isLoading(this)) {
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio540195_track_types,
                    R.array.Audio540195_track_files)) {
                needRefresh = true;
                long maxAgeMilliseconds = (!showingTrackInfo && !showingInfo) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylistIfStale(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540195/playlist_16";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio540195_track_files,
                        R.array.Audio540195_track_titles, R.array.Audio540195_track_descriptions,
                        R.array.Audio540195_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading, nothing new is requested, and the pending
            // broadcast supplies the list. On a fresh start expandability is worked out here so
            // that the refresh item appears.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio540195_track_types, R.array.Audio540195_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio540195_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors start from the toolbar theme; onToolbarSwatchReady may later apply a swatch color
        // through the same method.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info view is inflated each time the dialog is created and kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setCancelable(true);
                builder.setView(trackInfoView);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running lookup and clears its
                        // state; without a running task, it does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * <p/>
     * Set up the share and refresh items of the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);

            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set. If an animation was requested
        // before the menu existed, it starts now that the item can be found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded into the same container that onCreate used.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and the service reference dropped; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();

        // This item shows only a toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            ret = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so the list comes back there once the
            // expanded playlist is shown.
            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            ret = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle submenu items leave ret false, so the superclass also sees the event.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_all) {
            // The repeat items act, and are reported handled, only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                ret = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                ret = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                ret = true;
            }
        } else if (id == R.id.share) {
            String nowPlaying = "";
            // Share prefers the service's now-playing text, skipping no_track, plus the URI of a
            // remote current item. Without a service track it uses the local current item, and
            // when the text is still empty it falls back to the app name.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if ((audioItem != null) && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                String appName = AppDefaults.getAppName(this, toolbarTheme);
                nowPlaying = getString(R.string.listening_to, appName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(sendIntent);
            ret = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            ret = true;
        }

        return (ret || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Artist, album, year, shoutcast and description each show their heading, divider
                // and text when the value is non-empty, and hide all three otherwise. The title
                // always shows, with track_has_no_title as its fallback.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView item;

                    item = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (item != null) {
                        String value = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        item.setText(value);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    item = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (item != null) {
                            item.setText(trackInfoArtist);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    item = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (item != null) {
                            item.setText(trackInfoAlbum);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    item = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (item != null) {
                            item.setText(trackInfoYear);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    item = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (item != null) {
                            item.setText(trackInfoShoutcast);
                            item.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    item = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (item != null) {
                            item.setText(trackInfoDescription);
                            item.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the view has
                                // processed the new text, and it is applied only when a
                                // description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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

                        if (item != null) {
                            item.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Preparing the progress dialog starts a lookup that depends on the item kind.
                // Live streams fetch stream info from their page unless that page last gave none,
                // assets are read through an AssetFileDescriptor, and other items are fetched
                // remotely by URI.
                if (pendingTrackInfoItem != null) {
                    final AudioItem trackInfoItem = pendingTrackInfoItem;

                    if (trackInfoItem.type.isLiveStream()) {
                        //
                        // Only fetch the stream page again if it differs from the last one without info.
                        //
                        String html = trackInfoItem.uri;
                        if (isNewHtml(html)) {
                            pendingTrackInfoItem = trackInfoItem;

                            StreamInfoTask task = new StreamInfoTask(new Audio540195_StreamInfoListener(this, trackInfoItem));

                            trackInfoTask = task;

                            task.execute(new String[]{html});
                        } else {
                            // A page that last gave no info is not fetched again; the dialog opens
                            // at once with the empty info, showing only the title and description.
                            StreamInfo info = StreamInfo.empty();
                            showTrackInfoDialog(trackInfoItem, info);
                        }
                        break;
                    }

                    pendingTrackInfoItem = trackInfoItem;
                    TrackInfoListener callback = new Audio540195_TrackInfoListener(this, trackInfoItem);

                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String fileName = trackInfoItem.uri;
                            // The asset path is folder/name when the playlist names a folder,
                            // otherwise the bare name. Example: folder "audio" and file "a.mp3"
                            // give "audio/a.mp3".
                            String folderName = (playlist != null) ? playlist.folder : null;

                            String fromLocation;
                            if ((folderName != null) && (!"".equals(folderName))) {
                                fromLocation = folderName + "/" + fileName;
                            } else {
                                fromLocation = fileName;
                            }

                            AssetFileDescriptor assetFD = getAssets().openFd(fromLocation);
                            task.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException iox) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // fallback runnable is posted in place of a result.
                            iox.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio540195_TrackInfoFallback(this, trackInfoItem));
                            }
                        }
                    } else {
                        //
                        // It's a remote audio track.
                        //
                        RemoteInfoTask task = new RemoteInfoTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{trackInfoItem.uri});
                    }
                } else if (handler != null) {
                    // Without a pending item, the error runnable is posted instead of starting a
                    // lookup.
                    handler.post(new Audio540195_TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * <p/>
     * Check the current shuffle and repeat modes in their sub menus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the saved shuffle and repeat modes; any repeat value
        // other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                mi = subMenu.findItem(id);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();

            if (subMenu != null) {
                int id;

                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                mi = subMenu.findItem(id);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * <p/>
     * Handle the results of the external storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending sound type, so each grant sets that sound for
        // pendingTrackIndex, and a denial sets nothing. The pending pair is cleared in every case,
        // including codes passed to the superclass.
        switch (requestCode) {
            case FILE_PERMISSION_REQUEST_RINGTONE: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case FILE_PERMISSION_REQUEST_NOTIFICATION: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case FILE_PERMISSION_REQUEST_ALARM: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * <p/>
     * If the playlist is expandable, reload or expand it depending on the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Applies only to expandable playlists. Status EXPANDED expands again, SAVED reloads if
        // the file is older than a day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio540195_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * <p/>
     * Handle a request to save the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate reads a missing key as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // These keys must match those read in onCreate, including LastBad7Html as spelled.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is refreshed from the live view only while the dialog shows; otherwise
        // the key is absent and onCreate defaults it to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless already bound or a bind is outstanding;
        // BIND_AUTO_CREATE creates the service when it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind is retried on the next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes with whatever service reference is still held; onServiceConnected refreshes
        // again once the binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved on every stop unless the manager reports a save already
        // running.
        if (playlistExpandable) {
            if (!Audio540195_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind is pending, which is the case the pending flag exists for.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // View references are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch color of -1 leaves the control background alone. The text color is still
        // applied, with -1 meaning it is taken from the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * <p/>
     * Apply the control colors.
     *
     * @param color The control color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // The primary color comes from the argument or from the toolbar theme. The accent is the
        // theme's secondary color relative to the primary, or the primary itself when the theme
        // attribute resolves to 0. Transport buttons, title and time labels take the primary
        // color; the shuffle and repeat indicators take the accent.
        if (color == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attrId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;

        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attrId), primaryColor);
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
     * <p/>
     * Set the given track as a ringtone, notification or alarm sound.
     */
    private void setAsSound(int trackIndex, int soundType) {
        //
        // We need external storage. If it isn't there, we just exit with an error message.
        //
        if (isExternalStorageMounted()) {
            // Checks run in order: external storage mounted, playlist present, valid index with an
            // item, not a live stream, and, for ringtones, a telephony device. Each failure shows
            // its own toast, and success hands the item, folder and type to SetRingtoneService.
            if (playlist != null) {
                AudioItem setAsSoundItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    setAsSoundItem = playlist.getItem(trackIndex);
                }
                if (setAsSoundItem != null) {
                    if (setAsSoundItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((hasTelephony()) || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM",
                                setAsSoundItem);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE",
                                soundType);

                        startService(intent);
                    } else {
                        int toastID = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, toastID, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int toastID = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, toastID, Toast.LENGTH_LONG).show();
                }
            } else {
                int toastID = R.string.error_no_playlist;
                Toast.makeText(this, toastID, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage, soundTypeName);

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }


    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingTrackIndex) {
        // Stores the pending pair, then asks before opening the system write-settings screen for
        // this package. onActivityResult continues from REQUEST_WRITE_SETTINGS, and declining or
        // cancelling clears the pair.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackIndex = pendingTrackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        Audio540195.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio540195.this.pendingPermissionType = -1;
                        Audio540195.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio540195.this.pendingPermissionType = -1;
                Audio540195.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * <p/>
     * Handle the notifications from the set ringtone service.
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
     * <p/>
     * Take over loaded or expanded playlists from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // copyCurrent is decided against the old playlist, before the loaded one replaces
                // it. It is true only when the service is bound and holds either no playlist or
                // one that isSameAs as ours.
                boolean copyCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    copyCurrent = false;
                }
                // The modes are read before the swap, so the loaded list is given the currently
                // saved shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio540195_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: sync the service so it carries over its current track, show the list,
                    // redraw the indicators, save, then, when copyCurrent holds, hand the list to
                    // the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // update shuffle and repeat mode
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (copyCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for LOADED: decided against the old list before the expanded one
                // replaces it.
                boolean copyCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    copyCurrent = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio540195_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // update shuffle and repeat mode
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (copyCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when no expanded list was available.
                stopRefreshAnimation();
            } else if ("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.velvino.lguklaprojectoffln.Audio540195.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on an unknown status name. Only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //
            // Only update the UI while the service is playing our playlist.
            //
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String statement = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // The state name comes from the intent; a null or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statement);

                switch (state) {
                    // Paused shows play and blinks the time; Playing refreshes the whole UI and
                    // stops blinking; Preparing shows pause and the now-playing text with the
                    // position reset; Stopped resets the position and clears the title unless it
                    // already reads no_track.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();

                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The rows are redrawn after every state change of our list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped, non-empty text is
                // blanked unless the title already reads no_track, matching the Stopped handling
                // above.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTitleText(title);
            } else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (text != null) {
                    // The error text replaces the title, and refreshPlaybackUi keeps it because it
                    // is not no_track.
                    setTitleText(text);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean requestedPlaying = isPlaying;
        // Play and pause are shown one at a time. Pause shows only when playing is requested and
        // the service plays our list, so playback of another list leaves play visible.
        boolean visiblePlaying = requestedPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visiblePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visiblePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * <p/>
     * Handle the cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the service is switched to the audio_cache.dat file, and
            // requestMergeAndDelete is called with this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.requestMergeAndDelete("Audio540195_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnection clears only cacheRequest; audioCacheService and cacheBound keep their
            // values until onStop.
            cacheRequest = null;
        }
    };

    /**
     * <p/>
     * Receiver for cache service notifications.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * <p/>
     * Brings the cache item states in line with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Walks the playlist in doInBackground and corrects each cache entry, returning true when
         * any entry changed so onPostExecute can redraw the rows. The activity field must be set
         * before execute, since every step reads through it.
         */
        Audio540195 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist itemPlaylist = activity.playlist;
            boolean ret = false;

            if ((itemPlaylist != null) && (activity.audioCacheService != null)) {
                // A complete entry stays complete only when canUseCache holds and its file is
                // present; canDownload gates starting queued downloads.
                boolean wifiConnected = NetworkState.canUseCache();
                boolean mobileConnected = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean playingQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item matters only when it is playing our list;
                    // otherwise AudioItem.empty() is compared, so no row counts as current.
                    AudioItem currentItem = playingQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    ret = false;
                    for (int index = 0; (index < itemCount) && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {

                            String fileKey = audioItem.uri;
                            boolean matchedItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(fileKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileKey);
                                // A complete entry whose file is unavailable is marked incomplete.
                                // A DOWNLOADED entry that is not complete becomes complete when
                                // the file is there, or NONE when it is not.
                                if (cacheItem.complete) {
                                    //
                                    // Has the completed audio file gone?
                                    //
                                    if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemComplete(fileKey, false);

                                        ret = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(fileKey, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(fileKey, CacheItem.CacheState.NONE);
                                    }

                                    ret = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED remote items that are not live streams are downloaded
                                // when canDownload holds. PLAYING or STREAMING entries that are
                                // not the service's current item of our list are set to STOPPED.
                                if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingQueue || !matchedItem)) {
                                    activity.audioCacheService
                                            .setItemState(fileKey, CacheItem.CacheState.STOPPED);

                                    ret = true;
                                }
                            }

                            // The current item becomes STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; in any other state it is left
                            // untouched.
                            if (playingQueue && matchedItem) {
                                CacheItem.CacheState mode;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        mode = CacheItem.CacheState.STREAMING;
                                    } else {
                                        mode = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    mode = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(fileKey, mode);

                                ret = true;
                            }
                        }
                    }
                } else {
                    // Without the service only completeness is corrected, with the same complete
                    // and DOWNLOADED rules; play states and downloads are not touched.
                    int itemCount = activity.playlist.size();
                    ret = false;
                    for (int index = 0; (index < itemCount) && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {

                            String fileKey = audioItem.uri;
                            if (activity.audioCacheService.hasItem(fileKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileKey);

                                if (cacheItem.complete) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(fileKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(fileKey, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(fileKey, CacheItem.CacheState.NONE);
                                    }
                                }

                                ret = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return ret;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed, and the rows are redrawn only when the task was not
            // cancelled, something changed, and the recycler view still exists.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
