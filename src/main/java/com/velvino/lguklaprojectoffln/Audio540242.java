/*
 * Shows a list of audio tracks with a playback bar, and drives playback through a bound
 * AudioService instead of playing audio itself. The track list is built at once from resource
 * arrays, or, when Playlist.isExpandable says so, it is loaded, expanded and saved by the
 * Audio540242_PlaylistManager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves an expandable playlist and undoes both. serviceConnection reconciles
 * the activity's playlist with the service's before running any pending auto-play. Shuffle and
 * repeat modes live in shared preferences and are pushed into both playlists, while long-press
 * menus set sounds, share, show track info and manage cached downloads.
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
 * Acts as the click listener for the playback bar, and as the row click and context menu listener
 * passed to the PlaylistAdapter that refreshTrackList creates. Most UI updates are gated by
 * isPlayingThisPlaylist, so the bar reflects the service only while the service holds a playlist
 * that isSameAs this activity's.
 */
public class Audio540242 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean showHints = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the current activity and the fixed
	 * string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set while the activity is being retained across a configuration change
     */
    @SuppressWarnings("unused")
    private boolean retainingConfig;
	
	/**
	 * Found in onCreate and dereferenced without a null check by playTrackAt, updateSeekBar,
	 * onClick and the receivers, so the layout set in setContentView must contain R.id.recycler
	 * before any of those run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    

    /**
     * Set only by onToolbarSwatchReady when it gets an accent other than -1, and used at once as
     * the background of the music controls.
     */
    private int toolbarColor;
	
	/**
	 * The playlist the list shows; null until it is built in onCreate or delivered by the playlist
	 * manager. onServiceConnected may swap it for the service's own instance when the two are
	 * isSameAs, so later index changes then reach the service directly.
	 */
	private Playlist playlist;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must have the
	 * same value in both places, or the saved value is silently lost.
	 */
	private static final String KEY_PLAYLIST_IS_EXPANDABLE        = "PlaylistIsExpandable";
	private static final String KEY_NEED_REFRESH_ACTION           = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_READY     = "StartProgressWhenActionReady";
	private static final String KEY_GETTING_TRACK_INFO    = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML         = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO    = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE      = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM      = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST     = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR       = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST  = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION= "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y   = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT           = "StatusText";
	
	/**
	 * File name that the playlist manager reads and writes for this activity; used by load, save
	 * and expand requests and by the load intent built for download-and-play.
	 */
	private static final String PLAYLIST_FILENAME         = "Audio540242_playlist.json";
	/**
	 * Given as id to every playlist this activity builds, both the one built from resources and
	 * the seed for expansion.
	 */
	private static final String PLAYLIST_ID               = "Audio540242/playlist_31";

	// one day
	private static final long PLAYLIST_MAX_AGE            = 86400000L;

	/**
	 * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO            = 2;
	private static final int DIALOG_GETTING_TRACK_INFO    = 3;

	/**
	 * Request code for the system write-settings screen. It returns through onActivityResult,
	 * unlike codes 1 to 3, which return through onRequestPermissionsResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST       = 50;
	
	int       themeColor = -1;
	
	/**
	 * Each code serves both as the runtime permission request code and as the selector that
	 * requestSoundPermission and onRequestPermissionsResult map to a RingtoneManager type; for
	 * example, 3 maps to TYPE_ALARM.
	 */
	protected static final int RINGTONE_PERMISSION_REQUEST   = 1;
	protected static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	protected static final int ALARM_PERMISSION_REQUEST      = 3;


	/**
	 * Remember which sound action and which track are waiting for a permission answer, since the
	 * asynchronous callbacks receive neither. -1 means nothing is pending, and every outcome
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType   playerType = PlayerType.STREAM;

    /**
     * refreshMenuItem exists only when the menu was built with needRefresh set. refreshInProgress
     * records an animation request made before the item existed, so onCreateOptionsMenu can start
     * it later; it is also saved across recreation.
     */
    private MenuItem  refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefresh;
    
    /**
     * True when the track resources call for the playlist manager; it decides whether onStop saves
     * the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
	
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private String statusText;
    
    /**
     * Starting tints, kept until applyToolbarColors resolves theme colors. accentColor tints the
     * transport buttons and time texts and marks an active shuffle or repeat mode; iconColor tints
     * those indicators when they are inactive.
     */
    private int accentColor = -0x20000001;
    private int iconColor = -0x20000001;

    // Audio service-related vars
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. bindRequested is set before bindService, so a second onStart does not bind twice and
     * onStop can unbind a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Track index from the launching intent, to be played once the service and the playlist are
     * both ready. -1 means none, and the index is consumed after one attempt.
     */
    private int autoPlayTrack = -1;

    // Cache service-related vars
    private AudioCacheService cacheService;
    /**
     * Holds the value bindService returned, so it becomes true as soon as the bind is accepted,
     * before cacheService is set.
     */
    private boolean cacheBound;
    private CacheRequest cacheStatus;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. This keeps
     * onStart from registering twice and onStop from unregistering a receiver that was never
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;

    private LocalBroadcastManager broadcastManager;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * All start true. They decide which context menu entries onCreateItemContextMenu adds, whether
     * onContextItemSelected acts on them, and whether share appears as a toolbar action.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blinker tick; the value read before the flip decides the visibility applied,
     * so the current time shows and hides on alternate ticks.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables that showTrackInfo and
     * onPrepareDialog post to it run there and may touch views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Content of the track info dialog. It is kept in fields and in the saved bundle, so a
     * recreated dialog shows the same text and scroll offset.
     */
    boolean       showingTrackInfo;
    int           trackInfoScrollY;
    String        trackInfoTitle;
    String        trackInfoAlbum;
    String        trackInfoArtist;
    String        trackInfoYear;
    String        trackInfoShoutcast;
    String        trackInfoDescription;

    /**
     * Keys inside the shared preferences file from getPrefs; they hold the enum names of the
     * shuffle and repeat modes.
     */
    final static String KEY_PLAYLIST_MODE        = "PLAYLIST_MODE";
    final static String KEY_REPEAT_MODE          = "REPEAT_MODE";

    /**
     * When true, the first track plays as soon as both the playlist and the service are ready;
     * refreshTrackList and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * infoTask is the running fetch for the info dialog, cancelled from its progress dialog or in
     * onDestroy. lastBadHtml is compared with a live stream's uri by isNewStatus, and a match
     * makes onPrepareDialog skip the network fetch. pendingItem is the track whose info is being
     * fetched, and it is saved in the bundle.
     */
    TrackInfoTask infoTask;
    volatile String lastBadHtml;
    AudioItem pendingItem;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Runs on each bind of AudioService. It shows the service state first, then reconciles the
     * playlists, then performs auto-play, so the auto-play test sees the final playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service; get may yield null, and the null
            // checks below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
        	audioService = (AudioService) binder.serviceRef.get();
        	serviceBound = true;
            // Called before the playlists are reconciled, so a service already paused on this
            // playlist starts the blinking time at once.
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that isSameAs ours replaces ours, so the list and
                // the service share one instance and its current index. A non-empty service
                // playlist that differs is left alone, keeping the other playback, while a missing
                // or empty one is replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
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
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // The requested track plays only when the service is stopped, or paused on another
                // playlist, so an ongoing track from this playlist is not restarted; either way
                // the request is consumed. Example: AutoPlayTrack 2 with the service paused on a
                // different playlist plays row 2.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the flag is cleared; audioService keeps its reference until onDestroy.
        	serviceBound = false;
        }
    };

    /**
     * Connects to the cache service. On each connection it calls switchToFile with
     * "audio_cache.dat" and then requestMergeAndDelete with "Audio540242_cache.dat", in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio540242_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the status is cleared here; cacheService and cacheBound keep their values.
            cacheStatus = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        @Override
        public void run() {
            // A null view skips the tick and leaves blinkVisible unchanged for the next one.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time once a second while the service plays. It
     * reschedules itself only while isPlaying is true, so the chain ends by itself after a pause
     * or stop. It also returns early once onStop has cleared seekBar.
     */
    private final Runnable progressUpdater = new Runnable(){
        
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 is still passed to the bar, which clamps progress to 0, and the
            // text shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTimeText(time);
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
	 * Builds the screen: inflates the music controls, wires the buttons, restores saved state,
	 * picks the playlist source and applies colors. The playlist may not exist when this returns,
	 * because the expandable path only asks the playlist manager for it.
	 */
	@Override
    public void onCreate(Bundle savedState) {
    	super.onCreate(savedState);

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
        setToolbarTitle(R.string.Audio540242_activity_title);
        
        // Set up to play audio
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated controls keep the ids from
            // music_controls, which the lookups below and applyToolbarColors rely on.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not yet cached; updatePlayButtons uses the same lazy
        // lookup.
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

        // Shuffle and repeat indicator click-handlers
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize the Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
        // -1 marks "not set"; the value is later passed to AppDefaults.getAppName for the fallback
        // share text.
        if (themeColor == -1) {
            themeColor = AppDefaults.getAppNameId(this);
        }

        // Set when the bundle holds a pending item, meaning a track info fetch was in progress.
        // Like an open info dialog, this stops onCreate from asking for a fresh playlist.
        boolean retrievingInfo = false;
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedState.getString(KEY_LAST_BAD_HTML);
            pendingItem = savedState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                retrievingInfo = true;
            }

            trackInfoTitle = savedState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedState.getString(KEY_STATUS_TEXT);
            // The restored title is shown at once, before the service connects, so the bar does
            // not briefly show the no-track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            refreshInProgress = savedState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedState.getBoolean(KEY_NEED_REFRESH_ACTION);
            
            playlistExpandable = savedState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh start. After recreation autoPlayTrack stays -1, so the
        // track is not played a second time.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is idle, this activity decides how to get its playlist. When
        // the manager is already loading or expanding, its broadcast will deliver the playlist,
        // and only the flags and the animation are restored here.
        if (!Audio540242_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540242_track_types, R.array.Audio540242_track_files);
                if (playlistExpandable) {
                    needRefresh = true;

                    boolean recheckExpand = true;

                    if (showingTrackInfo) {
                        recheckExpand = false; // don't refresh if showing dialog
                    } else if (retrievingInfo) {
                        recheckExpand = false; // don't refresh while fetching track info
                    }

                    // Example: with no dialog involved, the load accepts a saved file up to
                    // 86,400,000 ms old; with the info dialog open or being fetched, 0 is passed
                    // instead.
                    long checkFileAge = recheckExpand ? PLAYLIST_MAX_AGE : 0L;

                    loadPlaylistIfStale(checkFileAge);
                } else {
                    // Non-expandable tracks are built synchronously from the four resource arrays,
                    // with the stored shuffle and repeat modes, and are shown at once.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.id = PLAYLIST_ID;

                    Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio540242_track_files,
                            R.array.Audio540242_track_titles, R.array.Audio540242_track_descriptions,
                            R.array.Audio540242_track_types);
                    tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                    tracksBuilder.shuffleMode = getShuffleMode();
                    tracksBuilder.repeatMode = getRepeatMode();
                    tracksBuilder.ownerClassName = getClass().getName();
                    playlist = tracksBuilder.build();

                    refreshTrackList();
                }
        } else {
            // if retaining config, the playlist will already be loaded
            if (savedState == null) {
                // On a fresh start these flags are computed here; after recreation they already
                // came from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540242_track_types, R.array.Audio540242_track_files);
                needRefresh = playlistExpandable;
            }
            // Restarts the refresh animation for an expansion that is still running; if no menu
            // item exists yet, this only sets refreshInProgress.
            if (Audio540242_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Allow media volume rocker
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
            displayRotation = display.getRotation();
		}

        // -1 asks applyToolbarColors to take the accent from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real color.
        applyToolbarColors(-1);
	}
    
    /**
     * Formats a track for sharing as the listening_to string wrapped around "title (album, year,
     * artist)", leaving out empty parts. Example: title "Song", empty album, year "1999" and
     * artist "Band" give "Song (1999, Band)"; a remote item then gets a space and its uri
     * appended. A track with no title falls back to its uri, and an item with neither yields an
     * empty string.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                // The middle part is read from item.year under the name band.
                String band = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasBand = (band != null) && (band.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                if ((hasAlbum) || (hasBand) || (hasArtist)) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasBand) {
                            title += ", " + band;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else {
                        if (hasBand) {
                            title += band;
                            if (hasArtist) {
                                title += ", " + artist;
                            }
                        } else if (hasArtist) {
                            title += artist;
                        }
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
                final String source = item.uri;
                if ((source != null) && (source.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // An empty result is returned as "" rather than formatted, so callers can test length()
        // and fall back to the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
	
	/**
	 * Saves the scroll position and the current track on every pause, so restoreListPosition finds
	 * them after any return.
	 */
	@Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio540242_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);	
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
	    return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Records the text in statusText, which is saved in the bundle and compared with the no_track
	 * string by updateSeekBar and the receiver. titleView is looked up lazily because onStop and
	 * playTrackAt reset it to null.
	 */
	private void setTrackTitle(final String title) {
	    statusText = title;
	    if (titleView == null) {
	        titleView = (TextView)findViewById(R.id.track_title);
	    }
        if (titleView != null) {
            titleView.setText(title);
        }
	}
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. The
     * seed playlist, carrying this id and the stored modes, goes through the static
     * setCurrentPlaylist because the intent carries only resource ids and the file name. The
     * result arrives as PLAYLIST_EXPANDED, and the list is saved after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540242_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio540242_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540242_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540242_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540242_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540242_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }
    
    /**
     * Shows the current playlist: it creates the adapter the first time, later only swaps the
     * adapter's playlist, and then restores the scroll position. With both a playlist and a
     * service present, it also runs pending auto-play under the same rule as onServiceConnected,
     * so whichever of the two becomes ready second plays the track.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio540242));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isThisPlaylist))){
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isThisPlaylist))){
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, which happens only when there is no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
    
    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
    
    /**
     * An absent key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stringValue);
        }
        return mode;
    }
    
    /**
     * An absent key yields SEQUENTIAL; valueOf throws IllegalArgumentException for an unknown
     * stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        return mode;
    }

    /**
     * A named file, separate from the per-activity preferences that saveListPosition and
     * restoreListPosition use.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Binds the audio service once per start, with player type 0, and binds the cache service if
     * it is not bound. The three receivers are registered with LocalBroadcastManager, so they get
     * only broadcasts sent within this process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            // Set before bindService, so a pending bind counts as requested both for the next
            // onStart and for the unbind in onStop.
            bindRequested = true;
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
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
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // if we're not rebinding, the play button still has to be updated
        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services and unregisters every receiver.
     * Clearing seekBar ends progressUpdater at its next run, and the views are looked up again
     * after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio540242_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested also covers a bind whose connection never arrived, so unbindService runs
        // for that bind too.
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }
    
    /**
     * Below API level 23 (M) there is no per-app grant for writing system settings, so writing
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this)));
    }
    
    /**
     * Second step of setting a sound, after write-settings access. Without the storage permission
     * it shows a rationale dialog first when the platform asks for one, then requests the
     * permission, and the answer comes back through onRequestPermissionsResult with
     * pendingTrackIndex. With the permission already granted, it maps the code to a
     * RingtoneManager type, for example 2 to TYPE_NOTIFICATION, calls setAsSound at once and
     * clears the pending pair.
     */
    private void requestSoundPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The listener runs later, so it sends the stored
                                    // pendingRequestCode rather than the parameter.
                                    ActivityCompat.requestPermissions(Audio540242.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                                
                        },
                        new DialogInterface.OnCancelListener(){
                            
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            
                        });

            } else {
                // The result of this request is handled by onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                             requestCode);

            }
        } else {
            switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: 
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST: 
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST: 
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * SEQUENTIAL restores the plain drawable tinted iconColor, SHUFFLE keeps the current drawable
     * and tints it accentColor, and any other mode restores the plain, inactive look.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode newMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are dropped. The toast is created once with empty text and then
     * reused by setting its text.
     */
    private void showToast(final String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    
    /**
     * Handles the playback bar. Play hands this playlist to the service and starts it at the
     * playlist's current index, or at 0 when there is no playlist. Prev and next go to the service
     * only when it plays this playlist; otherwise they just move the local selection and redraw
     * the list. The shuffle indicator toggles the mode, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View clickedView) {
        if(clickedView == null) {
            return;
        }

        int id = clickedView.getId();
        if (id == R.id.play) {
            if(audioService != null) {
                // The play button always replaces the service's playlist with this one, even if
                // the service was playing another.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds another playlist, only the local index changes, and nothing
            // plays until play is pressed.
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
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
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
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Uses the preference-first getter, so the toggle follows the stored mode.
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: a stored ONE_TRACK becomes ALL_TRACKS, and the repeating_all_songs toast is
            // shown.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences, and shows an optional toast. Both playlists are shuffled when the mode becomes
     * SHUFFLE, except that the service's playlist is left as is when hasSameOrder reports that it
     * already matches the local one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode,
            final String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newShuffleMode;
                if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null) {
                        servicePlaylist.shuffle();
                    } else if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, newShuffleMode.name());
                // commit writes synchronously on the calling thread, so a later getShuffleMode
                // reads the new value.
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable, and ONE_TRACK uses the repeat-one
     * drawable. OFF ends tinted iconColor and the other two accentColor, because the last
     * setColorFilter call decides the tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (newMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the service first, then the local playlist, the indicator and the preferences, and
     * shows the toast when a message is given; the options menu passes null and so shows none.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode,
            final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads both modes through the preference-first getters and redraws the two indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
	/**
	 * Cancels a running info fetch and drops the pending item and the service reference; the
	 * unbind itself already happened in onStop.
	 */
	@Override
	public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
	}

	/**
	 * Share is either pinned as an always-shown toolbar action with its own icon or removed. The
	 * refresh item stays only when needRefresh is set, and a refresh requested before the menu
	 * existed starts animating now, which clears refreshInProgress.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean handled = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
    	
		// The base class receives the inflater, the menu and the handled flag, and returns the
		// final value.
		handled = super.onCreateOptionsMenu(inflater, menu, handled);
		return handled;
	}

	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * True only when the service is bound and the local playlist isSameAs the service's; the bar,
	 * the buttons and the receivers treat every other case as idle.
	 */
	private boolean isPlayingThisPlaylist() {
	    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Checks the submenu entries that match the current modes before the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks shuffle on, and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }

                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

    	return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items are not marked handled, so they also reach super; repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshTrackList can restore it
            // once the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            // Share text comes first from the service's current track, unless that text is the
            // no_track string, plus the item's uri when it is remote. Otherwise it comes from the
            // local current item through getNowPlayingText, and finally from the app name.
            String text = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote())) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
            }
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }

		return handled || super.onOptionsItemSelected(item);
	}
	
    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's saved status. EXPANDED starts a new expansion, SAVED loads the file if it is
     * younger than PLAYLIST_MAX_AGE, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio540242_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_MAX_AGE);
            }
        }
    }
    
    /**
     * Selects the row and asks the service to play it. The item is read from the adapter; if the
     * adapter has none at that index or the service is not bound, only the local index changes. If
     * the connection was lost, the same play intent is used to bind again, and onServiceConnected
     * then refreshes the bar.
     */
    private void playTrackAt(final int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            
            // Cleared so that the next setTrackTitle looks the view up again.
            titleView = null;
    
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
	
    /**
     * Syncs the bar with the service. When the service does not hold this playlist, everything is
     * reset to 0:00 and no_track, and the list is redrawn. Otherwise the maximum becomes the track
     * duration, the title is set only if none is shown or it shows no_track, and progressUpdater
     * is started while the service plays.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            String noTrack = getString(R.string.no_track);
            setTrackTitle(noTrack);

            stopBlinking();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service text replaces the title only when nothing meaningful is shown, so a
            // title already on screen is kept.
            if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTimeText(time);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            String time;
            // A duration of -1 shows 0:00 instead of a formatted value.
            if (duration != -1) {
                time = TimeFormatter.format(duration);
            } else {
                time = "0:00";
            }
            setTotalTimeText(time);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on each call. Dragging seeks the service only while it plays this
        // playlist, but the time text always follows the thumb.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ((fromUser) && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String time = TimeFormatter.format(progress);
                    setCurrentTimeText(time);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Resets the progress and the time text, leaving the maximum and the title as they were.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * Pause shows only when playing is true and the service holds this playlist. Example: if the
     * service plays another playlist, playing is true but isPlayingThisPlaylist is false, so the
     * play button shows.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean showPause = (playing) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    /**
     * Ends the blinking and forces the time visible, so a stop during an invisible tick does not
     * leave it hidden. Without the view, it returns before stopping the timer.
     */
    private void stopBlinking() {
        if (blinker == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * False without a cache service or for a null or empty name; otherwise it checks that a file
     * exists at the path the cache service gives for the name.
     */
    private boolean cachedFileExists(final String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service's playlist is not isSameAs the new one, it returns without touching the
        // service. For a different instance of the same playlist, the current track is carried
        // over: the service's index is kept if that row still holds the service's current item,
        // and otherwise the item is searched for in the new playlist, first by item and then by
        // uri. Example: the service plays the item at index 3 and the expanded list has it at 5,
        // so 5 becomes current. The player state is copied before the handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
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
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Applies the playlist manager's answers. LOADED and EXPANDED take the manager's current
     * playlist, reapply the stored modes, sync it into the service and show it; LOADED also saves
     * it and updates the bar. NOT_LOADED starts an expansion, and an ERROR whose status is
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, since afterwards the comparison would use
                // the new playlist. It stays true when the service holds no playlist at all.
                boolean isThisPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    isThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio540242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();

                    // Runs only when the service was playing the old playlist, so that playback
                    // moves to the new instance. isThisPlaylist can only be true when audioService
                    // is non-null.
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    isThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio540242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the bar, but only while the service holds this playlist; all
     * other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
        	if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name. Preparing shows pause and
                // resets the time, Stopped resets the bar and blanks a real title, Playing runs a
                // full updateSeekBar, and Paused starts blinking; every state then redraws the
                // list.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                	break;
                case Playing:
                    updateSeekBar();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingState = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text becomes no_track. While the service is stopped, a title other than
                // no_track is blanked rather than replaced, matching the Stopped branch above.
                if ((playingState == null) || (playingState.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                } else {
                    title = playingState;
                }
                setTrackTitle(title);
            } else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a null message changes nothing.
                final String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

	/**
	 * Asks the playlist manager to load the saved file if it is no older than the given age. The
	 * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * start an expansion.
	 */
	private void loadPlaylistIfStale(final long maxAgeMilliSecs) {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.action.LOAD",
                null, this, Audio540242_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
	}

	/**
	 * The playlist goes through the static setCurrentPlaylist before the service starts, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540242.PlaylistManager.action.SAVE",
                null, this, Audio540242_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio540242_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Negative positions, such as a row no longer bound to data, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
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
     * It can be called from a task callback, so it clears the task and the pending item at once
     * and then posts the dialog work to handler, which runs it on the main thread. A null result
     * or StreamInfo.empty() gives just the item title. Real stream info appends its song title
     * after two line breaks and builds five status lines, where status 0 picks the offline string
     * and any other value the online one. Artist, album and year are blanked, the scroll offset is
     * reset, and showDialog leads to onPrepareDialog filling the view.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo resultInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackInfo = "";
                    if ((resultInfo != null) && (resultInfo != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");

                        if (resultInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =  item.title + newline + newline + resultInfo.getSongTitle();
                        } else {
                            trackInfoTitle =  item.title;
                        }

                        int stringId = (resultInfo.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        String serverStatus = getString(stringId);
                        String listeners = getString(R.string.metadata_current_listeners, resultInfo.currentListeners, resultInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, resultInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, resultInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, resultInfo.bitrate);
                        trackInfo = serverStatus + newline + listeners + newline + peakListeners + newline + maxListeners + newline + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
                
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. Example: while lastBadHtml is
     * still null, any non-null uri counts as new and is fetched.
     */
    private boolean isNewStatus(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Each entry uses the track's playlist index as the item id and the action as the group id.
     * Group 6 is track info, added only for a non-null item; 1 is ringtone, added only on a device
     * with a phone; then come 2 notification, 3 alarm and 4 share. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneItem && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index of the track, and the group id selects the
        // action. Only groups 1, 2, 3, 4 and 6 are added by onCreateItemContextMenu. Groups 11 to 19
        // are handled here too, and any other group goes to the superclass.
        int menuItemId = item.getItemId();
        // -1 is passed to the superclass; every other id is treated as a playlist index.
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        case 1: // ringtone
            if (showRingtoneItem) {
                    // Setting a sound takes two grants: write-settings access first, through
                    // requestWriteSettingsPermission and onActivityResult, and then storage,
                    // through requestSoundPermission.
                    if (canWriteSettings()) {
                        requestSoundPermission(RINGTONE_PERMISSION_REQUEST, menuItemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, menuItemId);
                    }
            }
            break;
        case 2: // notification
            if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestSoundPermission(NOTIFICATION_PERMISSION_REQUEST, menuItemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, menuItemId);
                    }
            }
            break;
        case 3: // alarm
            if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestSoundPermission(ALARM_PERMISSION_REQUEST, menuItemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, menuItemId);
                    }
            }
            break;
        case 4: // share
            if (showShareItem) {
                Intent sendIntent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        String text = getNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;
        case 6: // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null) {
                    // Only stores the item and shows the progress dialog; onPrepareDialog starts
                    // the actual fetch for pendingItem.
                    pendingItem = audioItem;

                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case 11: // download & play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemId);

                // Only remote, non-live items can be downloaded; for other items nothing is done.
                if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                    // Fresh request codes keep each PendingIntent from matching an earlier one
                    // built from an equal intent.
                    int requestCode = RequestCodes.next();
                    
                    Playlist playList = playlist;
                    String title = audioItem.title;

                    // The play request names the track index, the playlist id, the manager prefix
                    // and the title, and carries a pending load intent for this playlist file. The
                    // whole request is wrapped in playIntent and handed over together with the
                    // download.
                    Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this,
                            AudioService.class);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", menuItemId);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    if (playList != null) {
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playList.id);
                    }
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio540242_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                    }

                    Intent loadIntent =
                            Audio540242_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    final PendingIntent playlistManagerIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", playlistManagerIntent);

                    final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (playIntent != null) {
                        // A bound cache service takes the request directly; otherwise the DOWNLOAD
                        // action starts the service with the same uri and play intent.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemId);
                // Same remote, non-live rule as download-and-play, but without a play request.
                if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                    Intent downloadIntent = null;
                    if (cacheService == null) {
                        downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                    } else {
                        cacheService.downloadFile(audioItem.uri);
                    }
                    if (downloadIntent != null) {
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case 13: // cancel download
            if (playlist != null) {
                if (cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        case 14: // play
        case 15:
            playTrackAt(menuItemId);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16: // pause current playback
            // Pause and stop apply only when the service holds this playlist and the row is its
            // current track.
            if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
                    && (playlist.isCurrentIndex(menuItemId))) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17: // stop current playback
            if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
                    && (playlist.isCurrentIndex(menuItemId))) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 18: // clear progress
            // Resets the saved progress of the row's uri to 0 through the cache service; when the
            // row is the service's current track, it also seeks the service to 0. The list is
            // redrawn only if something was cleared.
            if ((audioService != null) && (playlist != null)) {
                boolean cleared = false;
                if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(menuItemId))) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                    }
                    cleared = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                    cleared = true;
                }
                if (cleared) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null) {
                    Intent deleteIntent = null;
                    if (cacheService == null) {
                        deleteIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                    } else {
                        cacheService.deleteCached(audioItem.uri);
                    }
                    if (deleteIntent != null) {
                        startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks let it do nothing.
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Names the sound type for error toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Final step of setting a sound. The checks run in order, and each failure shows a toast and
     * returns: external storage mounted, a playlist present, a valid index, not a live stream, and
     * a phone for ringtones. The item, the playlist folder and the type then go to
     * SetRingtoneService.
     */
    private void setAsSound(final int itemIndex, final int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    /**
     * Asks the user to allow modifying system settings, which is needed to set a sound.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
        // The pending pair outlives the dialog and the settings screen, so onActivityResult knows
        // which sound to continue with.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system screen for this package; its answer is checked in
                    // onActivityResult.
                    Intent permitWriteIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permitWriteIntent.setData(Uri.parse("package:"
                            + getPackageName()));
                    startActivityForResult(permitWriteIntent, WRITE_SETTINGS_REQUEST);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is asked again instead. If
     * access is now allowed and a request is pending, the flow continues to the storage permission
     * step; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Handles the result of the storage permission request.
     *
     * @param requestCode the request code originally passed to requestPermissions()
     * @param permissions the requested permissions
     * @param grantResults the results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions ,int[] grantResults)
    {

        // The grant result carries only the request code, so the track comes from
        // pendingTrackIndex. Only a first result equal to PERMISSION_GRANTED sets the sound, and
        // an empty result array counts as a denial. The pending pair is cleared on every path.
        switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_PERMISSION_REQUEST:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_PERMISSION_REQUEST:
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
     * Without a menu item the flag stays true, so onCreateOptionsMenu can start the animation
     * later; with one, the action view expands and the flag clears.
     */
    private void startRefreshAnimation() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * Always clears the flag, so a request still waiting for the menu is dropped as well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the info dialog is showing and its view
     * exists. Otherwise the bundle gets no scroll key, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshInProgress);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * An accent of -1 means there is no swatch color, so the controls keep their background. The
     * status bar color goes to applyToolbarColors, where -1 means the theme is used.
     */
    @Override
    protected void onToolbarSwatchReady(int colorAccent, int statusBarColor) {
        if (colorAccent != -1) {
            toolbarColor = colorAccent;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }
    
    /**
     * accentColor comes from the given color, or, when -1 is passed and the theme attribute
     * resolves, from the toolbar theme's primary color. iconColor starts equal to accentColor and
     * is replaced by the theme's secondary color, derived with accentColor, when that attribute
     * resolves. Transport buttons and texts get accentColor, and the shuffle and repeat indicators
     * get iconColor until updateModeIcons retints them.
     */
    private void applyToolbarColors(final int statusBarColor) {
        if (statusBarColor == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attrId));
                accentColor = color;
            }
        } else {
            accentColor = statusBarColor;
        }
        iconColor = accentColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            int color = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attrId), accentColor);
            iconColor = color;
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = ((TextView)findViewById(R.id.track_title));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = ((TextView)findViewById(R.id.time_current));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = ((TextView)findViewById(R.id.time_total));
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Closing the info
     * dialog with OK or cancel clears showingTrackInfo, so the saved state no longer reports it
     * open. Cancelling the progress dialog cancels a running fetch and removes the dialog, so the
     * next showDialog creates and prepares a fresh one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            theDialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
                
            }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
                
            }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            theDialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            theDialog = super.onCreateDialog(id);
            break;
        }
        return theDialog;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
     * reports -1. It also saves the playlist's player state and current index, all in this
     * activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());

                    int playlistIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", playlistIndex);
                }

                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the saved row, or to 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * For the info dialog, it fills the title, using track_has_no_title when the title is empty.
     * It shows each of the artist, album, year, status and description sections only when its text
     * is non-empty, toggling heading, line and text together. For the progress dialog, it starts
     * the fetch that matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

        switch(id) {
        case DIALOG_TRACK_INFO:
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after layout. It sits inside the
                        // description branch, so the offset is restored only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            if (pendingItem != null) {
                // Live streams are checked before assets. A uri equal to lastBadHtml skips the
                // network and shows the dialog with empty info.
                if (pendingItem.type.isLiveStream()) { // live stream: fetch the server status
                    String html = pendingItem.uri;
                    if (!isNewStatus(html)) {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                        return;
                    }

                    final AudioItem item = pendingItem;

                    StreamInfoTask task = new StreamInfoTask(new Audio540242_StreamInfoListener(this, item));
                    infoTask = task;

                    task.execute(new String[] {item.uri});
                } else if (pendingItem.isAsset()) {
                    final AudioItem item = pendingItem;
                    
                    AssetInfoTask task = new AssetInfoTask(new Audio540242_TrackInfoListener(this, item));
                    infoTask = task;

                    try {
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri as is.
                        String sourceFileName = item.uri;
                        String dir = (playlist != null) ? playlist.folder : null;
                        if (dir != null && !"".equals(dir)) {
                            sourceFileName = dir + '/' + sourceFileName;
                        }

                        AssetFileDescriptor descriptor = getAssets().openFd(sourceFileName);
                        task.execute(new AssetFileDescriptor[] {descriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio540242_TrackInfoFallback(this, item));
                        }
                    }
                } else {
                    final AudioItem item = pendingItem;
                    
                    RemoteInfoTask task = new RemoteInfoTask(new Audio540242_TrackInfoListener(this, item));
                    infoTask = task;

                    task.execute(new String[] {pendingItem.uri});
                }
            } else {
                // With no pending item, an error runnable is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio540242_TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * All playlist and service access of the task goes through this reference.
         */
        Audio540242 activity;

        /**
         * Returns whether any cache entry changed, and stops the loop early when cancelled.
         * Complete entries whose file is missing, or whose storage cannot be used, become
         * incomplete; DOWNLOADED entries become complete when the file exists and go back to NONE
         * otherwise. With the audio service present, QUEUED remote non-live items start
         * downloading when downloads are allowed, PLAYING or STREAMING entries other than the
         * current item become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), which is
                    // compared with each row instead of the service's item.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.cachedFileExists(uri))) {
                                        activity.cacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item whose service is neither playing nor paused
                                    // keeps its state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and unchanged entries
                    // continue without marking a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(uri)) {
                                        activity.cacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache leaves the list as it is; otherwise the
            // adapter redraws all rows.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
