/*
 * Shows one fixed list of audio tracks with transport buttons, a seek bar and per-track context
 * actions, while playback itself runs in a bound AudioService and the download state of tracks
 * lives in a bound AudioCacheService. onCreate either builds the list straight from resource
 * arrays or, for an expandable list, asks the playlist manager service to load or expand it, and
 * that result comes back as a local broadcast handled by PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop unbinds, unregisters, saves an
 * expandable list and drops cached views. The fields playlist, audioService and cacheService are
 * shared by the handlers and each may be null, so the code checks them before use in many places.
 * Shuffle and repeat modes persist in private shared preferences, and the track info dialog is
 * filled by background tasks whose results come back through showTrackInfo.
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
 * The activity is the click listener for the control buttons and the item click and context menu
 * listener for the PlaylistAdapter rows, so onClick dispatches by view id and
 * onContextItemSelected by menu group id.
 */
public class Audio540246 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass that reconciles cache entries with files on disk and playback state; onStop
     * cancels it and clears the field so a later pass starts fresh.
     */
    private Audio540246.CacheSyncTask cacheTask;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister the three receivers through
     * it, so it has to exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null and
     * onStop unregisters and nulls it, so a second onStart without an onStop does not register it
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart when null,
     * unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Service
    private AudioService audioService;
    /**
     * Set when the cache service connects. CacheSyncTask needs it, and the download, delete and
     * play-once-downloaded actions fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService, and is set again on connection, so onStop unbinds only a
     * bind that the system accepted.
     */
    private boolean cacheServiceBound;
    /**
     * Registered for the ringtone service's set and error broadcasts between onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * When true, the next refreshList or service connection starts track 0 if the service allows
     * it; onCreate clears it on every creation.
     */
    private boolean startPlaybackPending;

    /**
     * Vertical scroll offset of the info dialog's scroll view; saved in the instance state and
     * reapplied after the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the view, and a null or empty value hides its heading, line and text views.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved in the instance state so a recreated activity
     * knows a fetch was pending, and it is cleared when the fetch finishes or the progress dialog
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI that onPrepareDialog compares against before fetching stream info; when
     * the URI matches, the fetch is skipped and the dialog opens with empty stream data.
     */
    volatile String lastBadHtml;
    /**
     * Root of the info dialog's layout, replaced whenever the dialog is rebuilt; null until the
     * dialog is first created.
     */
    private View trackInfoView;

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog;
     * the two must stay distinct.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onRestart reloads, onStop saves and the options menu keeps the refresh item.
     */
    private boolean playlistExpandable;

    /**
     * True while the info dialog is meant to be on screen; onPrepareDialog fills the dialog only
     * while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Required view: later methods dereference it without a null check, unlike the optional
     * control buttons.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. A manager broadcast or the service's own copy of the same list can
     * replace it, and it is null for an expandable list until the manager answers.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;

    /**
     * Refresh entry whose action view is expanded to show progress; null before the options menu
     * is built or when the menu drops refresh.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * replay it; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when a configuration change retains this instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Despite its name this holds the sound group (1 ringtone, 2 notification, 3 alarm), which
     * also serves as the permission request code; -1 means no request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the track to set as a sound; -1 means
     * nothing is pending.
     */
    private int pendingSoundType = -1;

    /**
     * Re-read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast so a new message replaces the text of the one already
     * shown.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls; applyToolbarColors replaces this starting value from the toolbar
     * theme or the swatch accent.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat states; applyToolbarColors derives it from activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set when the connection arrives and serviceBinding when a bind is requested;
     * together they keep onStart from binding twice and let onStop unbind a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both adding its context menu entry and handling a click on it; all start
     * true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls whether the options menu keeps the share item as a toolbar action or removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Background color last received from the toolbar swatch and applied to the music controls.
     */
    private int swatchColor;
    /**
     * Last text written to the title view; saved across recreation and compared with the no_track
     * string to decide whether newer text should replace it.
     */
    private String statusText;
    /**
     * -1 means not yet set; onCreate fills it once, and the share text uses it to look up the app
     * name.
     */
    int accentColor = -1;
    
    /**
     * Visibility that the next blink tick applies to the current time label; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; info results
     * are posted here before they touch dialogs.
     */
    private final Handler handler = new Handler();

    private static boolean firstLaunch = true;

    // Display rotation recorded in onCreate.
    private int displayRotation = -1;

    // Index in the playlist to auto-play, taken from the launching intent.
    private int autoPlayTrack = -1;

    /**
     * Static, so all instances of this screen share one checker; isParentReachable asks it with
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540246_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the views, restores dialog and refresh state, then gets the playlist in one of three
     * ways: asks the manager when it is idle and the list is expandable, builds it from resources
     * when it is idle and not expandable, or waits for the manager's broadcast when it is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Manage the title ourselves
        setToolbarTitle(R.string.Audio540246_activity_title);

        // The controls come from a stub. Setting the inflated id to NO_ID keeps the id declared on
        // the inflated layout's root, which onToolbarSwatchReady looks up as music_controls; if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not cached and wired only if present, so a layout
        // without one of the controls still starts.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Fixed size and a linear manager are set before any adapter exists; refreshList installs
        // the adapter later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker, so a value already set on this instance is not looked up again.
        if (accentColor == -1)
            accentColor = AppDefaults.getAppNameId(this);

        boolean recoveringState = false;
        // recoveringState becomes true when the info dialog was showing or an info fetch was
        // pending, and it later changes the age passed to loadPlaylist from one day to 0.
        if (savedInstanceState != null) {

            // Restore things
            recoveringState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = recoveringState;

            // This key must match the one written in onSaveInstanceState exactly, including its
            // spelling, or the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // getParcelable returns null when onSaveInstanceState skipped the key because no fetch
            // was pending.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                recoveringState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text from before recreation is put back at once, before any service
            // connection can refresh it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored so a progress indicator that was running resumes when the menu is rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a intent that tells us to auto-play a track and/or show "launched from notification"
        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation autoPlayTrack stays -1, so
        // rotating the screen does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so a play-first-track request does not survive recreation.
        startPlaybackPending = false;

        // When the manager is already loading or expanding for this screen, no second request is
        // sent and the list arrives through PlaylistManagerReceiver.
        if (!Audio540246_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540246_track_types, R.array.Audio540246_track_files);

            if (playlistExpandable) {

                // Expandable lists keep the refresh item. The load below passes a maximum age of
                // 24 * 60 * 60 * 1000 = 86,400,000 ms for the saved playlist file, or 0 when state
                // is being restored.
                needRefreshAction = true;

                // Load via the helper service
                loadPlaylist(recoveringState ? 0 : 24 * 60 * 60 * 1000);

            } else {

                // Create playlist directly
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                // This id and the builder settings must match those in expandPlaylist, so the
                // built, expanded and saved copies are treated as the same playlist.
                b.id = "Audio540246/playlist_34";
                // Builds the track list from four parallel resource arrays: files, titles,
                // descriptions and track types.
                b = b.fromResources(this, R.array.Audio540246_track_files, R.array.Audio540246_track_titles,
                        R.array.Audio540246_track_descriptions, R.array.Audio540246_track_types);
                b.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, which read the saved
                // preferences first.
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.ownerClassName = getClass().getName();
                // refreshList installs the adapter; audioService is still null here, so any
                // autoplay waits for onServiceConnected.
                playlist = b.build();

                // Now update the UI based on the playlist
                refreshList();
            }

        } else {

            // The playlist manager already holds a playlist for this screen.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the values restored from
                // the bundle stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540246_track_types, R.array.Audio540246_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If expansion is under way, progress is shown; before the menu exists
            // startRefreshProgress records the request instead.
            if (Audio540246_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display; a null display leaves displayRotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors derive the active tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same container used in onCreate once ads may load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(Audio540246.this);
                // The inflated view is stored so onPrepareDialog and onSaveInstanceState can reach
                // its fields; each rebuild replaces it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio540246.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState no
                                // longer records the dialog as open.
                                showingTrackInfo = false;
                                return;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                return;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate progress dialog; its onPrepareDialog call is what starts the info
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, forgets the pending item and discards this
                // dialog so the next request builds a fresh one; with no task running nothing is
                // changed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    /**
     * False for a null URI, so a live stream without a URI never starts a fetch; also false when
     * the URI equals lastBadHtml.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Forgets the finished info task, so a cancel of the progress dialog finds nothing to cancel. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** Forgets the item the info was asked for, so onSaveInstanceState no longer saves it. */
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /** New track info opens at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Result path for finished info fetches and the asset fallback. Task state is cleared at once,
     * and the dialog work is posted to the handler so it runs on the main thread whatever thread
     * calls in.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        pendingItem = null;

        // Run it on the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // The progress dialog is discarded before the info dialog opens, so the next
                    // request rebuilds it and prepares it again.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only that returned object
                    // counts as no stream data.
                    if (info != null && info != StreamInfo.empty()) {

                        String lineBreak = System.getProperty("line.separator");

                        // Example: title "Radio" with song "Live Set" gives "Radio", two line
                        // breaks, then "Live Set"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // One line each for status, current and unique listeners, peak, maximum
                        // and bitrate; status 0 reads offline and any other value online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {

                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";

                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top instead of the offset kept from an earlier
                    // track.
                    trackInfoScrollY = 0;

                    // The flag has to be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadHtml(item.uri);
                } });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fields are filled only for a dialog meant to be showing whose view has been inflated.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {

                // A null or empty stored title shows the track_has_no_title text instead.
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                titleView.setText(title);
            }

            // Each optional section is three views, a heading, a line and the text, shown or
            // hidden together so an empty value leaves no gap.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Scroll to the former position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
        }

        else if (id == DIALOG_TRACK_INFO_PROGRESS) {

            // The fetch is chosen by item kind: live streams use StreamInfoTask, bundled assets
            // AssetInfoTask and anything else RemoteInfoTask; a null item reports an error
            // instead.
            final AudioItem finalItem = pendingItem;
            if (finalItem != null) {

                if (finalItem.type.isLiveStream()) {

                    // A live stream whose URI matches lastBadHtml skips the network and opens the
                    // dialog with empty stream data.
                    if (isDifferentFromLastBadHtml(finalItem.uri)) {

                        pendingItem = finalItem;

                        TrackInfoResultListener callback = new TrackInfoResultListener(this, finalItem);

                        // The task is kept in trackInfoTask so the cancel listener and onDestroy
                        // can stop it.
                        trackInfoTask = new StreamInfoTask(callback);
                        trackInfoTask.execute(new String[]{finalItem.uri});
                    }
                    else {

                        showTrackInfo(finalItem, StreamInfo.empty());
                    }

                } else {

                    pendingItem = finalItem;

                    TrackInfoListener callback = new TrackInfoLoadedListener(this, finalItem);

                    // Assets are read from the app package through a file descriptor rather than
                    // over the network.
                    if (finalItem.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty. For example, folder "music" and uri "a.mp3" open
                            // "music/a.mp3". A playlist not loaded yet counts as no folder.
                            String path = finalItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, such as a missing file; the catch clears the fetch state
                            // and posts ShowTrackInfoRunnable for the item.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            // Run it on the main thread
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, finalItem));
                            }
                        }
                    }

                    // Remote files
                    else {

                        // Remote files get the URI as the only argument of the task.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{finalItem.uri});
                    }
                }

            } else {

                // Run it on the main thread
                if (handler != null) {
                    // A null pendingItem closes the progress dialog and reports that no info came.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's list and to the service's list, updates the
     * indicator, saves the mode and optionally toasts. If the service holds the very same object
     * it was shuffled just above, so hasSameOrder skips a second shuffle; with no screen list the
     * service list is shuffled directly.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {

        if (playlist != null) {

            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {

            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key matches loadSavedShuffleMode; commit writes synchronously before the
                // toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so toggling from the menu shows no toast while the indicator
        // button does.
        if (notification != null && notification.length() > 0)
            showToast(notification);
    }

    /**
     * Same shape as setShuffleMode, but the service gets the mode through setRepeatMode while the
     * screen list's field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {

        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0)
            showToast(notification);
    }

    /**
     * ONE_TRACK shows the repeat-one icon with the active tint, ALL_TRACKS the plain icon with the
     * active tint, and OFF or any other value the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            switch (mode) {

                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: // No repeat mode
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The view is cached on first use; unlike the title view, onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * True only when the service is bound, a list is loaded and the service's list is the same
     * list by isSameAs; receivers and controls use it to ignore playback of another list.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows pause and hides play only when transition is true and the service plays this list;
     * otherwise the reverse. Example: playback of another list passes true yet still shows play.
     */
    private void updatePlayPauseButtons(boolean transition) {

        boolean adjustedTransition = transition && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (adjustedTransition)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (adjustedTransition)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the activity's own preferences from getPreferences, a separate file from getPrefs; a
     * missing index scrolls to 0.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row so restoreListPosition can return to it after the list is
     * rebuilt or the activity restarts.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            // Get the index of the first visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
            // visible, such as an empty list or a row taller than the screen; 0 is stored then.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Save it
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    // And now, save the player state, for any playlist
                    if (playlist != null) {
                        // The same commit also stores the list's player state name and current
                        // index under keys in these preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll position is saved on every pause, not only when leaving the screen.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            // The ad refresh is tied to the expandable case, so screens with a fixed list do not
            // refresh ads here.
            AdManager.refresh();

            PlaylistStatus status = Audio540246_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {

        super.onSaveInstanceState(savedState);

        // Only a pending fetch is saved, so onCreate reads null and does not treat the restore as
        // a fetch in progress.
        if (pendingItem != null) savedState.putParcelable("GettingTrackInfo", pendingItem);
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the last scrollY, in case the dialog is still showing.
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
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {

        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Re-reads the player type from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            // serviceBinding is set before bindService so an onStop that comes before the
            // connection still unbinds.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.velvino.lguklaprojectoffln.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // Create an intent filter to listen to the broadcasts sent by AudioService
            IntentFilter audioFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist filter covers loaded, not loaded, saved, expanded and error broadcasts
            // from the manager.
            IntentFilter playlistFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the service connects this shows the stopped state; onServiceConnected calls
        // updatePlayerUi again once audioService is set.
        updatePlayerUi();
    }

    @Override
    public void onStop() {

        super.onStop();
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Save the playlist unless the playlist manager is still busy with it.
        if (playlistExpandable && !Audio540246_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) makes isCancelled true inside the worker loop, so the pass ends early and
        // onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens whenever a bind was made, even if the service has since disconnected.
        // serviceBinding is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        // The cached views are dropped; setTrackTitle and updatePlayerUi look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {

        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    // Tints the music controls using the toolbar theme
    private void applyToolbarColors(int accentColor)
    {
        // With -1 and a toolbar theme, activeColor becomes the theme's primary color; with -1 and
        // no theme it keeps its previous value. inactiveColor then comes from the theme's
        // secondary color for activeColor, or equals activeColor without a theme.
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
                activeColor = accentColor;
            }
        }
        else
            activeColor = accentColor;

        // Customize disabled images
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(activeColor);

        TextView curTimeText = (TextView)findViewById(R.id.time_current);
        if (curTimeText != null)
            curTimeText.setTextColor(activeColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them for the actual modes.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int checkSubItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkItemRef = subMenu.findItem(checkSubItem);
                if (checkItemRef != null) {
                    checkItemRef.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int checkSubItem = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        checkSubItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkSubItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkSubItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItemRef = subMenu.findItem(checkSubItem);
                if (checkItemRef != null) {
                    checkItemRef.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:

                // Share text prefers what the service plays, with the URI appended for
                // downloadable items; otherwise the screen list's current track; otherwise a
                // generic line with the app name. Example: "Song A" playing from a downloadable
                // item at URI U gives listening_to("Song A"), a space, then U.
                String author = "";
                if (audioService != null && audioService.hasTrack()) {

                    String songName = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a song name.
                    if (songName != null && songName.length() > 0 &&
                            !songName.equals(getString(R.string.no_track)))
                        author = getString(R.string.listening_to, songName);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isDownloadable()) {

                        if (author.length() > 0) author += " ";
                        author += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    author = getTrackDescription(playlist.getCurrentItem());

                if (author.length() == 0)
                    author = getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, author);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so the return value comes from the base
            // class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat entries take effect only once a list is loaded; without one the base
                // class handles the click.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:

                // This entry only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved before expanding so refreshList can restore it when
                // PLAYLIST_EXPANDED delivers the new list.
                saveListPosition();
            expandPlaylist();

            // For analytics
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

            case R.id.stop:
                // Stop goes through a service intent carrying the service's stop action rather
                // than a direct call.
                if (audioService != null)
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));

            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Worker pass over the playlist that reconciles each cache entry with network permissions,
     * files on disk and the playback state of the current item. It returns whether anything
     * changed so onPostExecute redraws the list, and it reads the activity's fields through the
     * activity field, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio540246 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // First, what is the network status?
                boolean streamingAllowed = NetworkState.canUseCache();
                boolean downloadingAllowed = NetworkState.canDownload();

                // With the audio service bound, entries also get playing, paused and stopped
                // states; without it only file health is checked.
                if (activity.audioService != null) {

                    AudioItem currentItem;
                    // When the service plays another list, currentItem is an empty item, and
                    // isCurrent is acted on only together with currentPlaylist.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (currentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked per item so onStop's cancel ends the pass early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            // Check if this URI is in the cache.
                            if (activity.cacheService.hasItem(fromUri)) {

                                boolean validCacheEntry = false;

                                // Look up the cache entry
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // getCacheItem is assumed to return an entry here because hasItem()
                                // was just true for the same URI.
                                if (cacheItem.complete) {

                                    // Check for health.
                                    validCacheEntry = streamingAllowed;
                                    // An entry is healthy when streaming is allowed, its file name
                                    // is non-empty and a file exists at the service's path; a
                                    // complete entry failing this loses its complete flag.
                                    if (validCacheEntry) {
                                        if (activity.cacheService == null || cacheItem.fileName == null ||
                                                cacheItem.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(
                                                        fromUri)).exists()) {
                                            validCacheEntry = false;
                                        }
                                    }

                                    // If it's not healthy, it shouldn't show a pin.
                                    if (!validCacheEntry) {
                                        activity.cacheService.setItemComplete(fromUri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Check for health.
                                    validCacheEntry = streamingAllowed;
                                    if (validCacheEntry) {
                                        if (activity.cacheService == null || cacheItem.fileName == null ||
                                                cacheItem.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(
                                                        fromUri)).exists()) {
                                            validCacheEntry = false;
                                        }
                                    }

                                    // If it's healthy, it should show a pin. If it's not healthy,
                                    // just remove the entry.
                                    if (validCacheEntry) {
                                        // A DOWNLOADED entry is marked complete when healthy and
                                        // reset to NONE otherwise; changed is set in both cases.
                                        activity.cacheService.setItemComplete(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Update the state if necessary
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only when downloading is
                                // allowed and the item is remote and not a live stream. PLAYING or
                                // STREAMING entries that are not the current item of this list
                                // become STOPPED.
                                if (downloadingAllowed &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !currentPlaylist) {
                                        activity.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // when the service is neither playing nor paused the entry keeps its
                            // state.
                            if (isCurrent && currentPlaylist) {

                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    activity.cacheService.setItemState(fromUri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without the audio service only the health checks for complete and DOWNLOADED
                    // entries run, as in the branch above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            // Check if this URI is in the cache.
                            if (activity.cacheService.hasItem(fromUri)) {

                                boolean validCacheEntry = false;

                                // Look up the cache entry
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.complete) {

                                    // Check for health.
                                    validCacheEntry = streamingAllowed;
                                    if (validCacheEntry) {
                                        if (activity.cacheService == null || cacheItem.fileName == null ||
                                                cacheItem.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(
                                                        fromUri)).exists()) {
                                            validCacheEntry = false;
                                        }
                                    }

                                    // If it's not healthy, it shouldn't show a pin.
                                    if (!validCacheEntry) {
                                        activity.cacheService.setItemComplete(fromUri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Check for health.
                                    validCacheEntry = streamingAllowed;
                                    if (validCacheEntry) {
                                        if (activity.cacheService == null || cacheItem.fileName == null ||
                                                cacheItem.fileName.length() == 0 ||
                                                !new File(activity.cacheService.getFilePath(
                                                        fromUri)).exists()) {
                                            validCacheEntry = false;
                                        }
                                    }

                                    // If it's healthy, it should show a pin. If it's not healthy,
                                    // just remove the entry.
                                    if (validCacheEntry) {
                                        activity.cacheService.setItemComplete(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed because the untyped AsyncTask passes results as Object.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Redraws only if the pass was not cancelled and changed something; the adapter is
            // touched here because onPostExecute runs on the main thread.
            Boolean changed = (Boolean)result;

            // Refresh the recycler view
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * screen's list, so playback of another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ensure the current playlist is the one playing before making any changes
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {

                String stateExtra = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                // The STATE extra has to hold a PlaybackState name; valueOf throws for a missing
                // or unknown one.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {

                    // Stopped resets the seek bar and time, shows play, stops blinking and blanks
                    // the title unless it already reads no_track.
                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused starts blinking the current time; Playing, Preparing and Stopped stop
                    // it again.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:

                        // Playing refreshes everything from the service, which also starts the
                        // one-second progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // The seek bar may not have been looked up yet; the reset is then skipped.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are ignored while seekBar is null, which is the case after
                // onStop until updatePlayerUi or a Stopped broadcast finds it again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text becomes no_track. A non-empty one is replaced by an empty title
                // while the service is stopped and the title shows something other than no_track.
                String songName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                if (songName == null || songName.length() == 0)
                    songName = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    songName = "";
                setTrackTitle(songName);

            } else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {

                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for the ringtone service's set and error broadcasts; it acts on neither.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. Loaded and expanded lists replace playlist, keep the saved
     * shuffle and repeat modes and are handed to the service; a not-loaded result falls back to
     * expanding; an expansion error stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Updating same list as the service uses?
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Use the updated repeat mode and shuffle mode we had in the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio540246_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over into the new
                    // list before the rows are redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save this to look up the next time
                    savePlaylist();

                    if (samePlaylist)
                    {
                        // The service moves to the new object of the same list and its startIndex
                        // is reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the buttons
                    updatePlayerUi();

                    // updatePlayerUi recalculates the pause state based on what's really going on,
                    // so if we're paused, that means we were just paused and we need to
                    // start it blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A list that could not be loaded is expanded from the resource arrays instead,
                // which also shows the refresh progress.
                expandPlaylist();

            } else if ("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Updating same list as the service uses?
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Use the updated repeat mode and shuffle mode we had in the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio540246_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when the manager returned no list.
                stopRefreshProgress();

            } else if ("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Check what kind of error happened
                String statusExtra = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                // The STATUS extra has to name a PlaylistStatus; only ERROR_EXPANDING has an
                // effect here.
                if (statusExtra != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(statusExtra);
                    switch (error) {

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Nothing happens without a service or a list.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {

            Playlist.prepare();
            // When the service list is not newPlaylist itself, the current track is carried over
            // only if both are the same list. Otherwise the method returns and the service keeps
            // its own list untouched.
            if (serviceList != newPlaylist) {

                if (!serviceList.isSameAs(newPlaylist))
                    return;

                // The service's current index is kept only if its item is still the item the
                // service reports as current; otherwise that item is looked up in the new list,
                // first as an item and then by URI. Example: service index 3 while the current
                // track sits at 5 in the new list gives 5.
                int index = serviceList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                        index = -1;
                }

                // An invalid index such as -1 leaves the new list's current index as it was.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The new list takes the service's playback state so rows show it correctly.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached after the same-list check, or when the service had no list, in which case it
        // simply receives the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void refreshList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,       // context
                    this,       // clickListener
                    this,       // contextMenuListener
                    playlist,
                    R.layout.audio_list_row_audio540246));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        // autoPlayTrack takes precedence over startPlaybackPending; the requested track plays only
        // if the service is stopped, or paused on another list.
        if (autoPlayTrack >= 0) {

            // Check if this is for the currently playing track.
            // If not, the player will reset.
            Playlist serviceList = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(serviceList);

            // Only start the requested track when nothing is playing, or when a
            // different playlist is paused.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);

            // Once we've handled the autoplay, zero it out so that it is not
            // interpreted as an autoplay command again.
            autoPlayTrack = -1;

        } else if (startPlaybackPending) {

            Playlist serviceList = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(serviceList);
            // The same rule as for autoplay, starting at track 0.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                playTrack(0);
        } else {
            // With no pending request, startPlaybackPending is already false and nothing more is
            // needed.
            return;
        }

        // We're done processing this.
        startPlaybackPending = false;
    }

    /**
     * File for the shuffle and repeat mode keys, separate from the getPreferences file that holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns OFF when nothing is stored, so with preferences available the
     * playlist and service fallbacks are reached only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Use the saved repeat mode if there is one
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {

            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    // Grabs the last shuffle state from the preferences.
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Use the saved shuffle mode if there is one
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        // loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the fallbacks below
        // are reached only when getPrefs gives null.
        if (shuffleMode == null) {

            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        switch (view.getId()) {

            case R.id.play:

                // Play hands the screen's list to the service and asks it to start at the list's
                // current index, or 0 with no list; with no service bound the tap does nothing.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", (playlist != null ?
                            playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // For analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:

                // Pause and stop go through service intents carrying the service's own action
                // strings.
                if (audioService != null)
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                break;

            case R.id.stop:

                if (audioService != null)
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                break;

            case R.id.prev:

                // If the current playlist is playing, treat this as a back command
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                else if (playlist != null) {
                    // Without playback of this list, previous only moves the list's current index
                    // and redraws the rows; nothing is played.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:

                if (isPlayingCurrentPlaylist())
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                else if (playlist != null) {
                    // Likewise next only advances the list's index with reason MANUAL when this
                    // list is not playing.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Switch to Shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Switch to Sequential mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case OFF:
                        // change to: Repeat 1 Song
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Change to: Repeat All Songs
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Change to: No Repeat
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the plain shuffle icon with the inactive tint; SHUFFLE
     * changes only the tint to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            switch (mode) {

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Records the sound group and position, then sets the sound at once if storage writing is
     * already granted, or asks for the permission with the group as request code so
     * onRequestPermissionsResult can resume it.
     */
    private void setAsSoundWithPermission(int type, int position) {

        permissionRequestCode = type;
        pendingSoundType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system wants a rationale, a confirm dialog comes first and the permission
            // request is sent only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio540246.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: // cancel
                                        // Declining or cancelling clears the pending request, so a
                                        // later result finds nothing to resume.
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {

            // Groups map to RingtoneManager types; other values set nothing, and the pending
            // fields are cleared in every case.
            switch (type) {

                case 1: // ringtone menu group
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification menu group
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm menu group
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    private boolean hasTelephony() {
        // Only devices with a phone radio should be able to set ringtones.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True if no TelephonyManager is available, and otherwise whether the phone type is
        // anything but NONE.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Used when the system write-settings permission is missing. It records the pending request
     * and, after OK, opens the system screen for this package; onActivityResult with request code
     * 50 resumes the request if the permission was granted there.
     */
    private void requestWriteSettingsAndSet(int type, int position) {

        permissionRequestCode = type;
        pendingSoundType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:" + "com.velvino.lguklaprojectoffln"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: // cancel
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Throws for any value other than the three RingtoneManager types; setAsSound passes only
     * those three.
     */
    private String getSoundTypeName(int trackId) {

        String trackName = "";
        switch (trackId) {

            case RingtoneManager.TYPE_RINGTONE:
                trackName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                trackName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                trackName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + trackId);
        }
        return trackName;
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears both the visible progress and any recorded request, so a menu built later does not
     * start it.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist JSON file, passing the maximum accepted age in
     * milliseconds; PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(long duration) {

        Intent intent = new Intent(
                "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.action.LOAD",
                null,
                this,
                Audio540246_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540246_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    /**
     * Registers a list built with the same id and modes as the one onCreate builds, then asks the
     * manager to expand the four resource arrays and save the result to the JSON file. Refresh
     * progress runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio540246_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Audio540246/playlist_34";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClassName = getClass().getName();
        Playlist manifest = b.build();
        // The manager receives the list before the EXPAND request is sent.
        Audio540246_PlaylistManager.setCurrentPlaylist(manifest);

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540246_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540246_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540246_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540246_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540246_playlist.json");
        // Saving after expanding lets a later onRestart or onCreate load the file instead of
        // expanding again.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress while the playlist expands
        startRefreshProgress();
    }

    /**
     * Hands the screen's list to the manager and asks it to write the playlist file.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.velvino.lguklaprojectoffln.Audio540246.PlaylistManager.action.SAVE",
                null,
                this,
                Audio540246_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540246_playlist.json");
        // The list is registered with the manager before the SAVE request is sent.
        Audio540246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the list's current index, takes the item from the adapter to check that the position
     * exists, and only then sends the play request; without a service or an item only the index
     * moves.
     */
    private void playTrack(int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get the data at this position from the adapter
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(position);

        // Verify
        if (item != null && audioService != null) {

            // The service is given this playlist on every play request, replacing whatever list it
            // had. startIndex is reset to 0 for the new request.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-resume is turned off for an explicit play request.
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
            startService(intent);

            // Forget the cached title view
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind and onServiceConnected
            // refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    /**
     * Recomputes the controls from the service: a full reset to the stopped look when this list is
     * not playing, otherwise range, title, times and buttons, plus the one-second progress loop
     * while playing.
     */
    private void updatePlayerUi() {

        // Looked up fresh on each call, which also restores the field after onStop cleared it;
        // with no seek bar in the layout nothing else is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // If the current playlist is not playing, reset the controls to the stopped state.
        if (audioService == null || !isPlayingCurrentPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn in the reset case too, so they drop any playing marks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {

            // Set the slider range to the track duration
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the view is not cached or shows nothing or no_track,
            // so a message already on screen survives a refresh.
            if (trackTitleView == null ||
                    statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            int currentPosition = audioService.getPosition();
            String currentTime;
            // getPosition returns -1 when there is no position. That shows as 0 and "0:00"
            // instead of a negative progress.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            // A duration of -1 shows as "0:00"; setMax above receives the raw value.
            int totalTrackTime = audioService.getDuration();
            String totalTime = (totalTrackTime != -1 ?
                    TimeFormatter.format(totalTrackTime) : "0:00");
            setTotalTimeText(totalTime);

            // progressUpdater reposts itself every 1000 ms while the service keeps playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);

        }
        else {
            seekBar.setProgress(0);
        }

        // Update the seekbar if changed by user interaction
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when this list is the one playing; the time label
                // follows the drag in both cases.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Buttons follow the service's real playing state rather than the last broadcast.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Each tick flips the current time label between visible and invisible, so paused playback
     * shows a blinking time.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the label visible; with the time view never looked up it does nothing, not even
     * stopping the timer.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Periodically updates the seek bar
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null && seekBar != null) {

                int current = audioService.getPosition();
                // A -1 position also sets progress from the same value and shows "0:00".
                if (current != -1) {

                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));

                } else {

                    seekBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; a title
     * alone gives "Song". Downloadable items get a space and their URI appended, and an item
     * without a title falls back to its URI.
     */
    private String getTrackDescription(AudioItem item) {

        String description = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {

                    description = title + " (";

                    if (hasAlbum) {

                        description += album;
                        if (hasArtist) {

                            description += ", " + artist;
                            if (hasYear) description += ", " + year;
                        }
                        else if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {

                        description += artist;
                        if (hasYear) description += ", " + year;
                    }
                    else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                } else
                    description = title;

                // Podcast?
                if (item.isDownloadable()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }

            } else {

                String path = item.uri;
                if (path != null && path.length() > 0)
                    description = item.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to format.
        description = description.length() > 0 ? getString(R.string.listening_to, description) : "";
        return description;
    }

    @Override
    public void onItemClick(int position) {

        if (position < 0)
            return;
        playTrack(position);
        // For analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // Get name for the header
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled && hasTelephony()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID holds the list position of the selected row.
        int index = item.getItemId();

        // A negative ID indicates this is not a list item handled here.
        if (index == -1)
            return super.onContextItemSelected(item);

        // Group ids pick the action and item ids carry the row position. onCreateItemContextMenu adds
        // groups 1 to 4 and 6. Groups 11 to 19 are not added there.
        switch (item.getGroupId()) {

            // Track info sets pendingItem and shows the progress dialog, whose onPrepareDialog
            // starts the fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {

                        pendingItem = track;
                        showDialog(Audio540246.DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Sound entries check write-settings first; with it they go on to the storage
            // permission step, without it they ask for it and resume from onActivityResult.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(1, index);
                    else
                        requestWriteSettingsAndSet(1, index);
                }
                break;

            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(2, index);
                    else
                        requestWriteSettingsAndSet(2, index);
                }
                break;

            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(3, index);
                    else
                        requestWriteSettingsAndSet(3, index);
                }
                break;

            // The share text for a row is its track description, or a generic line with the app
            // name when that is empty.
            case 4: // share
                if (shareMenuEnabled) {

                    Intent shareIntent = null;

                    String author = "";
                    if (playlist != null) {

                        AudioItem track = playlist.getItem(index);
                        if (track != null) {

                            author = getTrackDescription(track);
                            if (author.length() == 0)
                                author = getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, author);

                        } else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;

            // Builds a pending play intent for this track and list and a pending load intent for
            // the playlist file, then hands the play intent to the cache service with a download
            // request. Without a bound cache service the same request goes out as a DOWNLOAD
            // service intent.
            case 11: { // play once downloaded
                boolean started = false;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {

                        // Separate numbers from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since equal intents with the same request code
                        // would resolve to one PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent(
                                "com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540246_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);

                        Intent loadIntent = Audio540246_PlaylistManager.createLoadIntent(this, "Audio540246_playlist.json");
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A null PendingIntent shows an error toast and starts nothing.
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {

                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent(
                                        "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", track.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            started = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                if (started) {
                    // For analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case 12: { // download
                Intent intent = null;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {

                        // A bound cache service downloads directly; otherwise the request goes out
                        // as a service intent with autoplay off.
                        if (cacheService == null) {

                            intent = new Intent(
                                    "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", track.uri);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }

                if (intent != null)
                    startService(intent);

            }
            break;

            case 13: // cancel download
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;

            // Both groups play the row's track through playTrack.
            case 14:
            case 15:
                playTrack(index);

                // For analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause the current track
                // Pause acts only when the row is the current track of this list and the service
                // plays this list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop the current track
                // Stop uses the same check as pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: { // start the track over
                // For the current track of this list it seeks to 0 and clears saved progress; for
                // another track only the saved progress is cleared, which needs the cache service.
                if (audioService != null && playlist != null) {

                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Restart the current song
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    // In case anything changed, re-draw the list
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case 19: { // remove the saved file
                Intent intent = null;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {

                        // A bound cache service deletes directly; otherwise a DELETE service
                        // intent carries the URI.
                        if (cacheService == null) {

                            intent = new Intent(
                                    "com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", track.uri);
                        }
                        else {
                            cacheService.deleteCached(track.uri);
                        }
                    }
                }

                if (intent != null)
                    startService(intent);

            }
            break;

            default:
                // Unknown groups go to the base class, which also decides the return value.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Settings
            case 50: {

                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingSoundType != -1)
                        setAsSoundWithPermission(permissionRequestCode, pendingSoundType);
                } else {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Checks in order: external storage mounted, list loaded, valid position, not a live stream,
     * and telephony for ringtones, each failure showing a toast. Passing items start
     * SetRingtoneService with the item, the list's folder and the type.
     */
    private void setAsSound(int position, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem track = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (track != null) {

                    if (track.type.isLiveStream()) {

                        Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * On connection, takes the service from the binder, refreshes the UI, reconciles the screen's
     * list with the service's and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service that is read once here.
            audioService =
                    (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // updatePlayerUi recalculates the pause state based on what's really going on,
            // so if we're paused, that means we were just paused and we need to
            // start it blinking.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinker != null)
                    blinker.start();
            }

            // Sync the playlist with the service.
            if (playlist != null && audioService != null) {

                // The playlist may have been changed
                Playlist serviceList = audioService.getPlaylist();
                // A missing or empty service list simply receives this screen's list. When the
                // service already holds the same list, the screen adopts the service's object so
                // both share current index and state.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else {

                    boolean samePlaylist = playlist.isSameAs(serviceList);
                    if (samePlaylist) {

                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // Update the UI
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // Start playing a specific track
                if (autoPlayTrack >= 0) {
                    // Autoplay follows the same rule as in refreshList and is cleared afterwards
                    // together with startPlaybackPending.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    // In this path a pending start plays track 0 without checking whether the
                    // service is busy.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Update UI with correct modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; serviceBinding stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Switches the cache service to the "audio_cache.dat" file, then calls
        // requestMergeAndDelete with this screen's own cache file name.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService =
                    (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchToFile("audio_cache.dat");

            cacheService.requestMergeAndDelete("Audio540246_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only cacheRequest is cleared on disconnect; cacheService keeps its reference.
            cacheRequest = null;
        }
    };

    /**
     * Returns SEQUENTIAL when the key is missing and null only when getPrefs gives null; a stored
     * name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Returns OFF when the key is missing and null only when getPrefs gives null; a stored name
     * that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Empty and null messages are ignored; the single Toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Posted when the progress dialog opens with no pending item; it discards that dialog and
     * shows the unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Audio540246 audio;

        TrackInfoErrorRunnable(final Audio540246 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
