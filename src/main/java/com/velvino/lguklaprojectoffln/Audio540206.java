/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService. The list comes from one of two places. Either it is built at once from four
 * resource arrays, or Audio540206_PlaylistManager loads or expands it and then announces it
 * through a local broadcast, after which the result is read from that manager's static current
 * playlist. onStart binds the player and cache services and registers three local broadcast
 * receivers; onStop saves the expandable list, unbinds and unregisters them again, so every call
 * that reaches a service must tolerate a null or stale reference. Shuffle and repeat modes are
 * stored in named SharedPreferences and pushed to both the local and the service playlist. A
 * context menu on each row fetches track info into a dialog, sets the track as a ringtone,
 * notification or alarm sound after the needed permissions, shares it, or manages its cached
 * download.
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

public class Audio540206 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean startupFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name string has not been resolved; onCreate fills it in once, and the share
     * actions use it for the fallback text when no track text can be built.
     */
    int appNameRes = -1;
    /**
     * Ringtone request state kept across the permission round trips. -1 means nothing is pending.
     * The type is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * storage permission request code, so onRequestPermissionsResult can recover which sound to
     * set. Both values are reset to -1 after every outcome.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; always set and cleared together
     * with pendingRingtoneType.
     */
    private int pendingItemIndex = -1;
    /**
     * Each receiver is null while unregistered. onStart registers it only when null and onStop
     * unregisters it and nulls it, so a second onStart never registers it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Read from the service binder in onServiceConnected and left in place by
     * onServiceDisconnected and onStop; only onDestroy clears it. Code that reaches the service
     * therefore checks it for null or goes through isPlayingThisPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * Together with serviceBinding this guards bindService in onStart. serviceBinding stays true
     * after the connection succeeds and is cleared only in onStop, where either flag means
     * unbindService must be called.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. When the service already holds an equal playlist,
     * onServiceConnected replaces this with the service's own object, so index changes made by the
     * service show up here without copying.
     */
    private Playlist playlist;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls. accentColor tints the
     * active controls and the shuffle and repeat indicators when on; inactiveColor tints those
     * indicators when off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set only when the toolbar swatch callback delivers a real colour; it then becomes the
     * background of the music controls bar.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu has not been built yet or the refresh action
     * was removed. showRefreshSpinner and hideRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before refreshMenuItem existed. onCreateOptionsMenu
     * then shows it, and the value survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists, false
     * otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open. Both its OK button and cancel clear it, and
     * it is saved in the instance state so the dialog contents and scroll position can be
     * restored.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * Root of the track info dialog, inflated once in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Texts for the track info dialog sections. A null or empty value hides that section in
     * onPrepareDialog. fillTrackInfo writes them, and onCreate restores them from the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog. It is saved on rotation, applied after the
     * description is set, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * Compared with a live stream's uri before its info is fetched: an equal uri skips the network
     * fetch and shows empty stream info instead. volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched, or null. A non-null value is saved as a parcelable, so
     * after recreation the progress dialog comes back and the fetch starts again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, or null. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Views are looked up lazily and cached. onStop nulls seekBar and trackTitleView, so the next
     * use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Fixed feature switches: the share flags decide whether share appears in the options menu and
     * in the row context menu, and the three sound flags decide which set-as entries the context
     * menu offers.
     */
    private boolean shareEnabled = true;
    private boolean shareTrackEnabled = true;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available;
     * whichever of onServiceConnected or refreshPlaylistView gets there first clears it. onCreate
     * always starts it as false.
     */
    private boolean playOnLoad;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
     * once, and only if the service is stopped, or paused on a different playlist, and is reset to
     * -1 whether or not it played.
     */
    private int autoPlayTrackIndex = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Holds what bindService returned, so onStop unbinds only a binding that was actually made.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheRequest pendingCacheRequest;
    /**
     * Cancelled and dropped in onStop, so no background sync outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the paused-time blink: true means the next tick shows the time, false means it
     * hides it.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread; the
     * track info callbacks use it to touch dialogs and views from there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Set when the activity hands state over across a configuration change and cleared in the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * The last text shown as track title. It is saved across recreation, and the player code
     * compares it with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * On connection the activity takes the service and redraws the controls, then reconciles the
     * two playlists. If the service holds a non-empty playlist equal to this one, this activity
     * adopts the service's object; if the service holds none, this playlist is handed to it; if it
     * holds a different one, it is left alone. Pending auto-play requests are then served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference held by the binder may yield nothing, which is why the steps below
            // check audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            refreshPlayerUi();
            // Resumes the blink when the service is paused on this playlist, so a returning user
            // sees the paused state at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Needs both sides; with no local playlist yet, the reconciliation waits for
            // refreshPlaylistView or the playlist manager broadcast.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes the list adapter and the player share
                    // one playlist, so current-track changes made in the service are drawn without
                    // a sync step.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so this playlist becomes its playlist even though
                    // nothing is playing yet.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Example: the launch asked for track 3 and the service is paused on another list,
                // so track 3 plays. Had it been paused on this list, nothing would start and the
                // index would still be consumed.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            // The service may have changed which modes are in force, so both indicators are
            // redrawn once the connection is settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * The cache service is told which cache file to use and to fold this activity's own cache file
     * into it, each time a connection is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio540206_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A cache request that was waiting for this connection is dropped when it goes away.
            pendingCacheRequest = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Without the time view nothing is toggled, and the phase flag stays where it was.
            if (currentTimeView != null) {
                TextView textView;
                int visibility;
                if (timeVisible) {
                    textView = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    // INVISIBLE instead of GONE keeps the text's space, so the controls do not
                    // shift while it blinks. stopTimeBlink makes it visible again.
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second while it plays. It re-posts itself only while
     * isPlaying is true, so pausing or stopping ends the chain; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop nulls seekBar, so a tick arriving after the activity stops does nothing and
            // does not re-post.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio540206.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        // "Audio" lowercased plus the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no toolbar colour was found, and the controls keep their background. Foreground
        // colours are still applied from textColor.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio540206_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Decides whether the parent activity can be navigated to, using the shared static
        // checker.
        return Audio540206.parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The views looked up below must exist once super.onCreate returns.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio540206_activity_title);
        // The music controls arrive as a ViewStub. Because the inflated layout keeps its own id,
        // onToolbarSwatchReady can later find R.id.music_controls as the LinearLayout root, so
        // that layout's root must carry this id.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id set in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            // If nothing was inflated, the stub itself is hidden with GONE.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // All six player buttons share this activity as click listener; onClick tells them apart
        // by view id, and any button missing from the layout is skipped.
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
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Rows are laid out in a vertical linear list; setHasFixedSize tells RecyclerView that
        // adapter changes do not resize the view itself.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once per instance, so a later onCreate call keeps the id already found.
        if (this.appNameRes == -1) {
            this.appNameRes = AppDefaults.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was open or a fetch was pending. It
        // later picks a zero max age for the playlist load, so the list is not served from an old
        // copy while the dialog is being restored.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // Keys must match those written in onSaveInstanceState, or the restored values
            // silently come back null or false.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Shows the saved title at once, before the service reconnects and replaces it.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Spinner state and menu layout are restored as saved, so the refresh action and its
            // progress look the same after rotation.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start; after recreation the auto-play index would
        // otherwise play the same track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // playOnLoad is always false at this point; auto-play relies on autoPlayTrackIndex
        // instead.
        this.playOnLoad = false;
        // If the playlist manager is already busy, its result will arrive through
        // PlaylistManagerReceiver, so no second load or build is started here.
        if (!Audio540206_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540206_track_types, R.array.Audio540206_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours: a normal start accepts a saved playlist up to a day
                // old, while a start that restores the track info dialog passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built here at once from the files, titles,
                // descriptions and types arrays, with the same id that expandPlaylist gives its
                // builder, so the built and the expanded lists can match in isSameAs.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540206/playlist_25";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio540206_track_files,
                        R.array.Audio540206_track_titles, R.array.Audio540206_track_descriptions,
                        R.array.Audio540206_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh start needs the expandable flag worked out; a restored bundle already
            // carried it.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540206_track_types, R.array.Audio540206_track_files);
            }
            // Expansion is still running, so the refresh spinner is shown until PLAYLIST_EXPANDED
            // or an expansion error arrives.
            if (Audio540206_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen
        // is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the rotation seen at creation is kept in
        // lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take colours from the toolbar theme until the swatch
        // callback supplies a real one.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Two managed dialogs: 2 shows the track info and 3 is the progress dialog shown while it
        // is fetched. onPrepareDialog runs on every showDialog call and starts the fetch for 3, so
        // each showDialog(3) begins a new fetch.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // reopening the dialog after a rotation.
                        Audio540206.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio540206.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Indeterminate because the fetch reports no progress, only completion.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the dialog cancels the fetch with interruption and forgets
                        // the item, so it is not restarted after recreation. removeDialog makes
                        // the next showDialog(3) build a fresh dialog.
                        if (Audio540206.this.trackInfoTask != null) {
                            Audio540206.this.trackInfoTask.cancel(true);
                            Audio540206.this.trackInfoTask = null;
                            Audio540206.this.trackInfoItem = null;
                            Audio540206.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is hidden with GONE when its text is null or empty. A missing title
            // falls back to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                // The artist, album, year, shoutcast and description sections repeat the same
                // pattern: heading, divider and text are shown together or hidden together, and
                // any view missing from the layout is skipped.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could be held to the old, shorter content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio540206.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Fetch dispatch for the progress dialog. A live stream asks the stream for its
            // status, an asset is read from the APK, and anything else is fetched by uri. Each
            // task reports to a listener that ends in showTrackInfo.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // For a live stream whose uri matches lastBadHtml, or is null, no fetch runs and
                // the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (this.differsFromLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Audio540206_StreamInfoListener streamCallback = new Audio540206_StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                Audio540206_TrackInfoListener fileCallback = new Audio540206_TrackInfoListener(this, item);
                // Assets are opened as file descriptors, so an asset that cannot be opened this
                // way ends in the catch below.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; with a
                        // null or empty folder the path is "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        // On failure the task and item are forgotten and the fallback is posted
                        // rather than run, so it runs after onPrepareDialog has returned.
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio540206_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Neither a live stream nor an asset, so the track's info is fetched from its uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileCallback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch, for example when the dialog is restored without one, so the error
            // runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio540206_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        if (this.shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. A spinner requested before the
        // menu existed is shown now that its item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater and menu with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The submenus show a check on the mode now in force, as getShuffleMode and
                // getRepeatMode report it.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // An unknown repeat mode falls back to checking the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        // Each case sets handled; false lets super.onOptionsItemSelected see the item as well.
        switch (menuItem.getItemId()) {
            // This entry always shows the no_current_track message and never scrolls.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before expansion so the rebuilt list can scroll back
                // to where the user was.
                this.saveListPosition();
                this.expandPlaylist();
                Audio540206.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one the item is passed on to the base
                // class.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text: with a track loaded, "listening to" plus the service's now-playing
                // text, and the uri of a remote item appended after a space; with no track but a
                // current index, the built text for the playlist's current item; otherwise the app
                // name fallback.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // Only remote items add their uri, since a local file path means nothing to
                    // the person receiving the text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // An empty text, for example when the service shows the no_track string for a
                // local item, falls back to "listening to" plus the app name.
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.appNameRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries apply the mode but leave handled false, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistShuffle(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistShuffle(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is requested through startService with the service's own stop action, so it
                // works even when the service is bound but not started.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start, as the preference can change while the
        // activity is stopped.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The service is bound only when neither connected nor already binding. The flag
        // BIND_AUTO_CREATE, which creates the service if needed.
        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's result is kept, so onStop unbinds only a binding that actually succeeded.
        if (!this.cacheServiceBound)
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // All three receivers use LocalBroadcastManager, so they hear only broadcasts sent inside
        // this app's process.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so broadcasts carrying that category
            // also match.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // audioService is not cleared in onStop, so on a restart this redraw uses the reference
        // from the earlier binding until onServiceConnected replaces it.
        this.refreshPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause, so restoreListPosition can return to it on
        // the next load.
        this.saveListPosition();
        // A pause that is not part of a configuration change leaves this false.
        this.retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending fetch is saved as its item, so onCreate can reopen the progress dialog and
        // restart it.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // Each key must match the one read in onCreate, including its spelling.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog, as the field is only updated here and
        // when a new track is shown.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing state over for a configuration change before the base
        // class returns its object.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped activity with an expandable playlist re-syncs with the manager's
        // state: an EXPANDED status triggers a new expansion, and a SAVED one reloads the saved
        // file with the 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio540206_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The expandable playlist is written out on stop unless the manager is already saving or
        // expanding, which would race with this save.
        if (this.playlistExpandable && !Audio540206_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync task reads activity fields from a worker thread, so it is cancelled before the
        // services it uses are unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when a binding was made or requested, then clears both flags so onStart binds
        // again.
        if (this.serviceConnected || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next start looks them up in the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is collapsed and the blink stopped, which also makes the time text visible
        // again.
        this.hideRefreshSpinner();
        this.stopTimeBlink();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled, and the item and service references are dropped so
        // nothing keeps them past the activity's end.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettings uses for the system write-settings
        // screen.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // With the settings permission now granted, the pending sound request runs again;
                // it may still ask for storage permission before setting the sound.
                if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    this.requestAndSetSound(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                // The user came back without the permission, so the pending request is abandoned.
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int itemIndex;
        int soundType;
        switch (requestCode) {
            // The request code is the requestType passed by requestAndSetSound (1, 2 or 3), and
            // code 3 becomes sound type 4. Only PERMISSION_GRANTED counts as granted, and an empty
            // results array counts as denied.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    this.setAsRingtone(itemIndex, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setAsRingtone(itemIndex, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    soundType = RingtoneManager.TYPE_ALARM;
                    this.setAsRingtone(itemIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every request code, including those passed on to the
        // base class.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 (NO_POSITION) for a row that is no longer bound; such clicks are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio540206.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id says which action a context item takes and its item id carries the row
        // position, so onContextItemSelected needs no other state. Groups used here: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected also handles groups 11
        // to 19, which this method does not add.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device has a phone radio; notification and alarm
            // sounds do not need one.
            if (this.ringtoneEnabled && this.hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts the current index, or 0 without a
        // playlist, so the play button always plays from this list even if the service held
        // another.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio540206.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the local current index moves and the list is redrawn, with no sound.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 did not come from the row menu, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info is handled before the switch: the item is stored, and showDialog(3) starts
        // the fetch in onPrepareDialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (!this.ringtoneEnabled) break;
                // Setting a sound first needs the write-settings permission (only on API 23 and
                // up, see canWriteSettings); without it the system settings screen is opened, and
                // onActivityResult resumes the request.
                if (this.canWriteSettings()) {
                    this.requestAndSetSound(1, itemId);
                    break;
                }
                this.requestWriteSettings(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestAndSetSound(2, itemId);
                    break;
                }
                this.requestWriteSettings(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestAndSetSound(3, itemId);
                    break;
                }
                this.requestWriteSettings(3, itemId);
                break;
            }
            case 4: {
                if (!this.shareTrackEnabled) break;
                Intent intent = null;
                // The share intent is built only for a real item; otherwise a toast explains why
                // nothing happens.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        String shareText = text.length() == 0
                                ? this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.appNameRes)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            case 11: {
                // Download then play: only remote, non-live items qualify. Once the download
                // finishes, the cache service fires a PendingIntent that plays the track in
                // AudioService with this playlist's id and a second PendingIntent that reloads the
                // saved playlist file.
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) break;
                // Each PendingIntent gets its own request code from RequestCodes.next(), so two
                // requests for this same service cannot reuse one PendingIntent and overwrite each
                // other's extras.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540206_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                }
                // The load intent lets the player restore this playlist from its file if the
                // activity is gone when the download completes.
                Intent loadIntent = Audio540206_PlaylistManager.createLoadIntent(this, "Audio540206_playlist.json");
                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                // Flags 0 means a new PendingIntent or an existing matching one, without
                // cancelling or updating extras.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {
                    // When bound, the cache service is called directly; otherwise the same request
                    // is sent as a DOWNLOAD intent that starts the service.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    Audio540206.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) break;
                // Download only, with no autoplay; it goes through an intent when the cache
                // service is not bound.
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.downloadFile(audioItem.uri);
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the request is ignored.
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both play groups simply play the chosen row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio540206.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the service's current track in this same
                // playlist; for any other row nothing happens.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Reset progress: for the track now playing from this list the service seeks to 0
                // and the stored progress is zeroed; for any other track only the stored progress
                // is zeroed. The list is redrawn only if something changed.
                if (this.audioService == null || this.playlist == null) break;
                boolean progressReset = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    }
                    progressReset = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                // Deleting works bound or unbound: without the binding a DELETE intent starts the
                // cache service.
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.deleteCached(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Examples: title "T", artist "A", year "Y" gives "T (A, Y)"; title "T", album "B" gives
        // "T (B)"; title "T" alone gives "T". A remote item adds a space and its uri, and an item
        // with no title uses its uri alone.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty in this branch, so a remote item always gets a space before
                // its uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the uri stands alone, and it is never wrapped in artist or album
                // details.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; an empty one stays empty.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    private void requestAndSetSound(int requestType, int itemIndex) {
        // The pending values are stored first, because the permission result arrives later in
        // onRequestPermissionsResult and reads them there.
        this.pendingRingtoneType = requestType;
        this.pendingItemIndex = itemIndex;
        // Without the grant, a rationale dialog appears first if the
        // platform asks for one, otherwise the permission is requested directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog appears only when the platform asks for one; otherwise the
            // permission is requested directly, with the request type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button drops the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio540206.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio540206.this.pendingRingtoneType);
                                return;
                            default:
                                Audio540206.this.pendingRingtoneType = -1;
                                Audio540206.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio540206.this.pendingRingtoneType = -1;
                        Audio540206.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The request code is 1, 2 or 3, which onRequestPermissionsResult maps back to a sound
            // type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // The permission is already held, so the sound is set at once and the pending state is
        // cleared below.
        switch (requestType) {
            case 1:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist file. The answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back to
        // expandPlaylist.
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.action.LOAD", null, this, Audio540206_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540206_playlist.json");
        // The manager is given the max age in milliseconds, for example 86400000 for a day or 0.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // The comparison is by identity, so only the very object returned by StreamInfo.empty()
        // counts as having no stream info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune";
            // an empty song title leaves just "Radio".
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // The stream block has five lines: online or offline status (any non-zero status reads
            // as online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            // Without stream info the shoutcast section is emptied, so onPrepareDialog hides it.
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so those dialog sections stay hidden for
        // items shown this way.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * The track info steps of the listener and fallback helpers: the finished task is forgotten, the dialog
     * opens scrolled to the top, and no item is pending any more.
     */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        this.trackInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The task and item are cleared at once, so a recreation after this point does not restart
        // the fetch.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog work is posted to the main-thread handler, so showTrackInfo can be called
            // from a task callback on another thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) rebuilds it and starts a fresh fetch.
                    Audio540206.this.removeDialog(3);
                    Audio540206.this.fillTrackInfo(item, streamInfo);
                    Audio540206.this.trackInfoScrollY = 0;
                    Audio540206.this.showingTrackInfo = true;
                    Audio540206.this.showDialog(2);
                    Audio540206.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SEQUENTIAL resets the icon and uses the inactive colour; SHUFFLE keeps the current
            // icon and uses the accent colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistShuffle(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to the local playlist, which is reshuffled when the mode is SHUFFLE.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        // The service's playlist gets the same mode. It is reshuffled only when its order differs
        // from the local one or there is no local playlist; when both are the same object it was
        // already shuffled above.
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE, so getShuffleMode prefers it from
        // then on.
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the local playlist, the indicator and the stored preference all receive the
        // new mode, so later reads from any of them agree.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE; loadSavedRepeatMode reads it back with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, so listeners passed here must switch on which
        // button was pressed. Cancel goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service is playing this playlist; example: the
        // service plays another list, so the play button stays visible.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False with no bound cache service or an empty name; otherwise the cached file must exist
        // at the path the cache service reports.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean differsFromLastBadHtml(String url) {
        // A null url gives false, so a live stream with no uri gets empty info and no fetch.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        // Same formatting as the rest of the screen, so time texts always read alike.
        return TimeFormatter.format(millis);
    }

    private void requestWriteSettings(int requestType, int itemIndex) {
        this.pendingRingtoneType = requestType;
        this.pendingItemIndex = itemIndex;
        // Opens the system screen where the user grants write-settings to this package; its result
        // comes back in onActivityResult with code 50.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data uri names this app's package, so the settings screen opens on
                        // its entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        Audio540206.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio540206.this.pendingRingtoneType = -1;
                        Audio540206.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio540206.this.pendingRingtoneType = -1;
                Audio540206.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The two playlists are matched before anything is changed in the service.
                Playlist.prepare();
                // The service's playlist can be a different object from newPlaylist. The current
                // position is carried over only in that case. If the service already holds
                // newPlaylist, the index is left as it is.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing; otherwise the playing item is looked up in the new list by item and
                    // then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 2 but it plays an item now at 5 in the new
                    // list, so 5 is used; an item found nowhere leaves -1 and the index is not
                    // set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, including -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows draw the right
                // state at once.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service takes the new list even when it had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is made once with empty text and reused, so quick messages replace one
            // another.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 takes the accent from the toolbar theme's primary colour; if the theme attribute is
        // missing, accentColor keeps its previous value.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The inactive colour starts as the accent and is replaced by the theme's secondary colour
        // when the toolbar theme resolves; getSecondaryColor also receives the accent.
        this.inactiveColor = this.accentColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeRes), this.accentColor);
        }
        // Play, pause, title, times and skip buttons take the accent; the shuffle and repeat
        // indicators start with the inactive colour until their update methods run.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    private void setAsRingtone(int itemIndex, int soundType) {
        // The checks run in order: storage mounted, a playlist, a valid row, not a live stream,
        // and a phone radio for ringtones. Each failure shows its own message and stops.
        if (Audio540206.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds go
                    // on.
                    if (!this.hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The actual work happens in SetRingtoneService, which gets the item, the
                    // playlist folder and the sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        // The view is found on first use and cached.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The current index is set before the service call, so the list shows the choice even when
        // playback cannot start.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback needs a row at this index in the adapter and a service reference; otherwise
        // only the index changes.
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes refreshPlayerUi take the service's now-playing text
            // as the title.
            this.trackTitleView = null;
            // Not connected yet, so the service is bound with the same intent and
            // onServiceConnected redraws the controls later.
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is found on first use and cached.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private String getSoundTypeName(int soundType) {
        int resId;
        // Only the ringtone, notification and alarm types have names; any other type throws. Every
        // caller passes one of these three.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the saved state still carries
        // the title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it to the same file that loadPlaylist reads.
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio540206_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio540206/playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // An empty playlist carrying the id, modes and owner class is published as the manager's
        // current playlist before the service starts, so the expansion can build on it.
        Audio540206_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540206_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540206_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540206_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540206_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540206_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
        this.showRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and given the new playlist afterwards, so the RecyclerView
        // keeps its adapter across reloads.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio540206));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The saved scroll position is restored after the data changes, so it applies to the new
        // rows.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Same auto-play rule as onServiceConnected: play only when the service is stopped, or
            // paused on a different list.
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // No auto-play index and no playOnLoad: playOnLoad is left unchanged.
                if (!this.playOnLoad) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.playOnLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences shared by name across the app, unlike getPreferences, which is private
        // to this activity and holds the list position.
        return this.getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and
        // service branches run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, wins over
        // the playlist's and the service's modes.
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a constant of the
        // enum.
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // Per-activity preferences; a missing listIndex scrolls to the top.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row; -1, when no row is fully visible or the list is empty,
            // is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playlist's player state and current index are stored alongside the
                    // scroll position.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // The seek bar is found if needed and set back to 0, and the time text to 0:00.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is missing, so callers can use it as the null
        // check on audioService.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        // The blinker toggles the time text until stopTimeBlink.
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED, the only state counted as usable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        boolean needsMenuItem;
        // Without the menu item yet, the request is remembered in startProgressWhenReady and
        // carried out by onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            needsMenuItem = false;
        } else {
            needsMenuItem = true;
        }
        this.startProgressWhenReady = needsMenuItem;
    }

    private void hideRefreshSpinner() {
        // startProgressWhenReady is cleared in every case, so a later menu build shows no spinner.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // Nothing is redrawn when the layout has no seek bar.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only when the service plays this playlist; otherwise they are
            // reset to the no-track state below.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // Progress is in the same units as the duration, so a seek bar position can go
                    // straight to seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when it is missing or still the
                    // placeholder, so an error text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // -1 means no position yet; the bar shows 0 and the text 0:00.
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The once-a-second position updater starts only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only when it plays this playlist; the time text
                // follows the drag in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio540206.this.audioService != null) {
                            if (Audio540206.this.isPlayingThisPlaylist()) {
                                Audio540206.this.audioService.seekTo(progress);
                            }
                            Audio540206.this.setCurrentTimeText(Audio540206.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Not playing this playlist: the seek bar is disabled, times and title reset, the
            // blink stopped and the rows redrawn so none looks active.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.action.SAVE", null, this, Audio540206_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540206_playlist.json");
        // The playlist is published as the manager's current playlist before the SAVE intent is
        // sent, so the service saves this object.
        Audio540206_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        // Redraws both indicators from the modes in force, as getShuffleMode and getRepeatMode
        // report them.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void stopTimeBlink() {
        // The text is set back to VISIBLE, since the blinker may stop while the text is hidden.
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Receives the playlist manager's results. A load or expansion replaces the local playlist
     * with the manager's current playlist and gives it the stored modes; NOT_LOADED starts an
     * expansion; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the playlist is replaced: the service is updated only when it is
            // bound and holds no playlist or one equal to the old local list, so playback of
            // another list is left alone.
            boolean updateService = true;
            if ("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A null service also sets updateService to false, which protects the setPlaylist
                // call further down.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap, so the stored modes override whatever the loaded
                // file held.
                Playlist.RepeatMode repeatMode = Audio540206.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio540206.this.getShuffleMode();
                Playlist loadedPlaylist = Audio540206_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service first gets its current track carried over to the new list, then
                    // the view, indicators and file are updated.
                    Audio540206.this.syncServicePlaylist(playlist);
                    Audio540206.this.refreshPlaylistView();
                    Audio540206.this.updateModeIndicators();
                    // The loaded list is written back to the file with the stored modes applied.
                    Audio540206.this.savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio540206.this.refreshPlayerUi();
                    if (audioService != null && Audio540206.this.isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio540206.this.startTimeBlink();
                    }
                }
                return;
            }
            // Nothing saved, or the file was too old, so the list is rebuilt from the resource
            // arrays.
            if ("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio540206.this.expandPlaylist();
                return;
            }
            // Same handling as a load, without savePlaylist, because the manager was told to save
            // after expanding; the spinner is hidden afterwards.
            if ("com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio540206.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio540206.this.getShuffleMode();
                Playlist loadedPlaylist = Audio540206_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio540206.this.syncServicePlaylist(playlist);
                    Audio540206.this.refreshPlaylistView();
                    Audio540206.this.updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager had no playlist to give back, so the spinner never
                // stays up.
                Audio540206.this.hideRefreshSpinner();
                return;
            }
            // Only errors are handled here; PLAYLIST_SAVED needs no action.
            if (!"com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvino.lguklaprojectoffln.Audio540206.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio540206.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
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
     * Updates the player controls from the service's broadcasts. Every broadcast is ignored unless
     * the service plays this playlist, so events from another list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio540206.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, so the service
                // must always send one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            Audio540206.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio540206.this.updatePlayPauseButtons(true);
                        Audio540206.this.stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio540206.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position and play button and blanks the title unless it
                    // is already the no_track placeholder.
                    case Stopped:
                        Audio540206.this.resetSeekBar();
                        Audio540206.this.updatePlayPauseButtons(false);
                        Audio540206.this.stopTimeBlink();
                        // Blanking instead of showing no_track keeps the placeholder for the case
                        // where nothing was loaded.
                        if (statusText != null && !statusText.equals(Audio540206.this.getString(R.string.no_track))) {
                            Audio540206.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything through refreshPlayerUi, which also restarts the
                    // position updater.
                    case Playing:
                        Audio540206.this.refreshPlayerUi();
                        Audio540206.this.updatePlayPauseButtons(true);
                        Audio540206.this.stopTimeBlink();
                        break;
                    // Paused keeps the position and starts the time blink.
                    case Paused:
                        Audio540206.this.updatePlayPauseButtons(false);
                        Audio540206.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change, so the row of the current track
                // shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek broadcasts move the bar and time text directly, without asking the service.
            if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio540206.this.setCurrentTimeText(Audio540206.formatTime(position));
                }
                return;
            }
            // Empty text becomes the no_track placeholder. While the service is stopped and a real
            // title is showing, new text blanks the title instead.
            if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Audio540206.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio540206.this.getString(R.string.no_track);
                }
                Audio540206.this.setTrackTitle(nowPlaying);
                return;
            }
            // Errors show the service's message as the track title; TRACK_CHANGED needs no action
            // here.
            if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio540206.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles cache entries with the files on disk and the current playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; doInBackground reads the activity's fields from a
         * worker thread.
         */
        Audio540206 activity;

        /**
         * Brings each cache entry of the playlist in line with the files on disk and the player: a
         * complete entry whose file is gone or unusable is marked incomplete, a DOWNLOADED entry
         * becomes complete or NONE, and playback states follow the service. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // These two network checks are read once for the whole pass.
                boolean cacheReadable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row here matches it.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The cancel flag is checked on every row, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A complete entry stays complete only while the cache can be used
                                // and the file exists.
                                if (cacheItem.complete) {
                                    if (!(cacheReadable && activity.isCachedFilePresent(url))) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && activity.isCachedFilePresent(url)) {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries start downloading once downloads are allowed, but
                                // only for remote, non-live items.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry for a row that is not the
                                    // service's current track is marked STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // it unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, so this row is skipped without
                                    // marking a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only completeness is reconciled; playback states are left
                    // as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (cacheReadable && activity.isCachedFilePresent(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.isCachedFilePresent(url)) {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is always a Boolean, so the cast holds.
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed an entry and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
