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
 * Acts as its own button click listener, list item click listener and row context-menu listener,
 * so the buttons and the PlaylistAdapter call straight back into the methods below.
 */
public class Audio540261 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * String resource id of the app name, filled from AppDefaults in onCreate while it is still
     * -1; the share actions use it to build a fallback text when no track text can be made.
     */
    int defaultTitle = -1;
    /**
     * Action code waiting on a permission answer: 1 for ringtone, 2 for notification, 3 for alarm,
     * or -1 when nothing waits. It is set by requestWriteSettings and checkStorageForSound and
     * reset to -1 on each outcome, whether granted, denied or cancelled.
     */
    private int pendingRequest = -1;
    /**
     * Playlist index that pendingRequest applies to, or -1; the two fields are set and cleared
     * together, and onActivityResult resumes only when both differ from -1.
     */
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    /**
     * The three receivers are non-null only while registered: onStart creates and registers each
     * one when it is null, and onStop unregisters it and sets it back to null, so a repeated
     * onStart never registers the same kind twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background color for the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that color is not -1.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar refresh item, looked up in onCreateOptionsMenu only when needRefresh is set and null
     * otherwise; while it is null, startRefreshAnimation can only record the request in the
     * refreshing flag.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * across recreation in the saved state.
     */
    private boolean needRefresh;

    /**
     * Player service taken from the binder; it stays null until onServiceConnected, and only
     * onDestroy clears it again, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set from the result of bindService in onStart and again by the connection; onStop unbinds
     * the cache service only while it is true, then clears it.
     */
    private boolean cacheBound;

    /**
     * Cache service used for per-track cache entries, downloads and file paths; null until the
     * cache connection reports in, and the context-menu actions fall back to start intents for
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Background sync of cache states with files and player state; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    private CacheRequest cacheRequest;
    /**
     * The playlist shown in the list and sent to the player. It is replaced by the playlist
     * manager's result on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and may be swapped for the
     * player's own equal instance in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so rapid shuffle and repeat taps replace the shown text instead of queuing
     * a new toast per tap.
     */
    private Toast toast = null;
    /**
     * Starting values for the control tints; applyThemeColors replaces both from onCreate and
     * onToolbarSwatchReady. activeColor tints the transport buttons and active mode icons,
     * inactiveColor the mode icons that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the player connection, while bindRequested marks a bindService call
     * whose connection may not have reported yet. onStart binds only when both are false, and
     * onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row context-menu actions; each one decides both whether the entry is added
     * in onCreateItemContextMenu and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share item stays in the options menu; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareVisible = true;

    // Toggles the elapsed-time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            // The label view is only known after setCurrentTime or updatePlaybackUi has looked it
            // up; until then each tick does nothing and blinkOn does not flip.
            if (Audio540261.this.currentTimeView != null) {
                int visibility;
                TextView view = Audio540261.this.currentTimeView;
                // blinkOn is read before it flips, so successive ticks alternate between the two
                // visibilities.
                if (Audio540261.this.blinkOn) {
                    // INVISIBLE keeps the label's
                    // space, so the controls do not shift while it blinks.
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio540261.this.blinkOn = !Audio540261.this.blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick after startBlinking makes the elapsed-time label invisible.
     */
    private boolean blinkOn = false;
    /**
     * Views looked up lazily by setCurrentTime, setTotalTime and updatePlaybackUi; onStop drops
     * seekBar so it is looked up again after the screen returns.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Created during construction of the activity, so it posts to the looper of the thread that
     * builds the activity; the info fallbacks and showTrackInfo post their view work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Polls the player once per second while it plays: it copies the position into the seek bar
     * and the elapsed label, then reposts itself through the seek bar. When isPlaying turns false
     * the chain simply stops reposting, and updatePlaybackUi starts a new chain when playback is
     * seen again.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (Audio540261.this.audioService != null) {
                if (Audio540261.this.seekBar != null) {
                    int position = Audio540261.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar then receives -1,
                    // which ProgressBar clamps to its minimum of 0, and the label shows 0:00.
                    if (position != -1) {
                        Audio540261.this.seekBar.setProgress(position);
                        Audio540261.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio540261.this.seekBar.setProgress(position);
                        Audio540261.this.setCurrentTime("0:00");
                    }
                    if (Audio540261.this.audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view; for example
                        // at position 65000 the label shows TimeFormatter.format(65000) and the
                        // next tick runs 1000 ms later.
                        Audio540261.this.seekBar.postDelayed(Audio540261.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Title view cached by setTrackTitle; playTrack and onStop set it to null so the next
     * setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    /**
     * Display rotation read once in onCreate, -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Play and pause buttons take the same spot: updatePlayPauseVisibility shows exactly one of
     * them and sets the other to GONE.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and it is saved
     * in the instance state so the dialog's data survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * View of the track info dialog, inflated in onCreateDialog for dialog 2 and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied after the
     * description is filled; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog; a null or empty one hides its heading, divider line and text
     * in onPrepareDialog, and all six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved as GettingTrackInfo
     * so a recreated screen knows a fetch was running, and cleared when the info arrives or the
     * fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task; the progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * clears it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Key that isNewHtml compares a stream uri against; a live stream whose uri equals it is shown
     * at once with empty stream info. Being volatile, a write from one thread is seen by reads on
     * any other.
     */
    volatile String lastHtml;
    /**
     * Last text passed to setTrackTitle, saved in state; several paths compare it with the
     * no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Auto-play requests: autoPlayTrack comes from the AutoPlayTrack launch extra on a fresh
     * start, and autoPlayPending asks for track 0. onServiceConnected and refreshList each consume
     * them once the playlist and the player are both present.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Whether the playlist comes from the playlist manager (load or expand) rather than being
     * built directly from the resource arrays; saved in state and checked again in onStop and
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Player connection: on connect it stores the service, redraws the controls, shares the
     * playlist with the player when the player has none or an equal one, and then consumes any
     * auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef; the checks below let audioService
            // be null after this line.
            Audio540261.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio540261.this.serviceBound = true;
            // The controls are redrawn before the playlist is handed over below, so this pass
            // reflects whichever playlist the player already held.
            Audio540261.this.updatePlaybackUi();
            // A player that is paused on this playlist gets the blinking label back, since onStop
            // stopped it when the previous binding ended.
            if (Audio540261.this.audioService != null && Audio540261.this.isCurrentPlaylistPlaying() && Audio540261.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio540261.this.startBlinking();
            }
            if (Audio540261.this.playlist != null && Audio540261.this.audioService != null) {
                Playlist currentPlaylist = Audio540261.this.audioService.getPlaylist();
                // A player with no playlist, or an empty one, takes this screen's playlist; a
                // player holding a different non-empty playlist is left alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When the player already holds an equal playlist, the player's instance
                    // replaces the local one, so both sides share one current index and state, and
                    // the adapter is pointed at that instance.
                    if (Audio540261.this.playlist.isSameAs(currentPlaylist)) {
                        Audio540261.this.playlist = currentPlaylist;
                        Audio540261.this.audioService.startIndex = 0;
                        Audio540261.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio540261.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    Audio540261.this.audioService.setPlaylist(Audio540261.this.playlist);
                    Audio540261.this.audioService.startIndex = 0;
                    Audio540261.this.audioService.setAutoResume(false);
                }
                // A launch-requested track plays only when the player is stopped, or paused on
                // some other playlist; in every case the request is consumed so a later
                // reconnection does not replay it.
                if (Audio540261.this.autoPlayTrack >= 0) {
                    if (Audio540261.this.audioService.isStopped() || (Audio540261.this.audioService.isPaused()
                            && !Audio540261.this.playlist.isSameAs(Audio540261.this.audioService.getPlaylist()))) {
                        Audio540261.this.playTrack(Audio540261.this.autoPlayTrack);
                    }
                    Audio540261.this.autoPlayTrack = -1;
                    Audio540261.this.autoPlayPending = false;
                } else if (Audio540261.this.autoPlayPending) {
                    Audio540261.this.playTrack(0);
                    Audio540261.this.autoPlayPending = false;
                }
            }
            // The mode icons are redrawn last, from the saved preferences or the modes now held by
            // the playlist and player.
            Audio540261.this.updateModeIcons();
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio540261.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is taken from the binder the same way as the player, and the two
            // calls below run in this order on every connect: switchToFile with audio_cache.dat,
            // then requestMergeAndDelete with this screen's own cache file name.
            Audio540261.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio540261.this.cacheBound = true;
            Audio540261.this.audioCacheService.switchToFile("audio_cache.dat");
            Audio540261.this.audioCacheService.requestMergeAndDelete("Audio540261_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only cacheRequest is dropped; audioCacheService and cacheBound keep their values, so
            // onStop still unbinds.
            Audio540261.this.cacheRequest = null;
        }
    };

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by whoever creates the task before it executes; doInBackground reads the activity's
         * playlist and both services through it from the worker thread.
         */
        Audio540261 activity;

        /**
         * Returns true when any item's cache entry was changed, which makes onPostExecute redraw
         * the list. Without the cache service or the playlist nothing is touched and the result is
         * false.
         */
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // canUseCache decides whether files on disk count as cached at all, and
                // canDownload decides whether queued items may start downloading during this pass.
                boolean available = NetworkState.canUseCache();
                boolean unmetered = NetworkState.canDownload();
                if (this.activity.audioService != null) {
                    // With the player bound, items of the player's own playlist also get their
                    // playing, streaming or paused state. When the playlists differ the current
                    // item is AudioItem.empty(), and isCurrentItem is only ever used together with
                    // isCurrent below.
                    boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem trackInfo = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel issued in onStop ends
                    // the loop early; changes already made stay in the cache service.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.matches(trackInfo);
                            if (this.activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(audioUri);
                                // A complete entry whose file is gone, or which may not be used
                                // now, is marked incomplete; for example a complete item with
                                // canUseCache false gets setItemComplete(uri, false) and sets
                                // changed to true.
                                if (cacheItem.complete) {
                                    if (!(available && this.activity.hasCachedFile(audioUri))) {
                                        this.activity.audioCacheService.setItemComplete(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && this.activity.hasCachedFile(audioUri)) {
                                        this.activity.audioCacheService.setItemComplete(audioUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when canDownload allows it
                                // and the item is downloadable and not a live stream.
                                if (unmetered && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while the player
                            // plays and PAUSED while it is paused; in any other player state the
                            // item is skipped and changed keeps its value.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(audioUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String audioUri = item.uri;
                            if (this.activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.complete) {
                                    if (available && this.activity.hasCachedFile(audioUri)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemComplete(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && this.activity.hasCachedFile(audioUri)) {
                                        this.activity.audioCacheService.setItemComplete(audioUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // changed stays false when the playlist or the cache service was missing at the start.
            return changed;
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
         * is.
         */
        protected final void onPostExecute(Object obj) {
            Boolean cacheUpdated = (Boolean) obj;
            if (!isCancelled() && cacheUpdated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts. Every broadcast is ignored unless the player holds a playlist
     * equal to this screen's, so playback of an unrelated playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio540261.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is turned into a PlaybackState with valueOf, which throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the title is refreshed from the player, the pause button is
                    // shown, blinking stops and the bar and label restart at 0:00.
                    case Preparing:
                        if (Audio540261.this.audioService != null) {
                            Audio540261.this.setTrackTitle(Audio540261.this.audioService.getNowPlayingText());
                        }
                        Audio540261.this.updatePlayPauseVisibility(true);
                        Audio540261.this.stopBlinking();
                        if (Audio540261.this.seekBar != null) {
                            Audio540261.this.seekBar.setProgress(0);
                        }
                        Audio540261.this.setCurrentTime("0:00");
                        break;
                    // On stop the bar resets and play shows; the title is blanked unless it
                    // already reads no_track, which stays.
                    case Stopped:
                        Audio540261.this.resetSeekBar();
                        Audio540261.this.updatePlayPauseVisibility(false);
                        Audio540261.this.stopBlinking();
                        if (Audio540261.this.statusText != null && !Audio540261.this.statusText.equals(Audio540261.this.getString(R.string.no_track))) {
                            Audio540261.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio540261.this.updatePlaybackUi();
                        Audio540261.this.updatePlayPauseVisibility(true);
                        Audio540261.this.stopBlinking();
                        break;
                    // On pause the play button returns and the elapsed label starts blinking until
                    // playback resumes or stops.
                    case Paused:
                        Audio540261.this.updatePlayPauseVisibility(false);
                        Audio540261.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = Audio540261.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio540261.this.seekBar != null) {
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    Audio540261.this.seekBar.setProgress(position);
                    Audio540261.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio540261.this.audioService != null && Audio540261.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio540261.this.statusText != null && !Audio540261.this.statusText.equals(Audio540261.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio540261.this.getString(R.string.no_track);
                }
                Audio540261.this.setTrackTitle(text);
            } else if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio540261.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one, a
     * failed load starts an expansion, and an expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Tested before the swap below, against the old playlist: the player takes the new
                // playlist only if it had none or held an equal one, and a player busy with
                // another playlist keeps it.
                boolean currentTrackUpdated = false;
                if (Audio540261.this.audioService != null && (Audio540261.this.audioService.getPlaylist() == null || Audio540261.this.audioService.getPlaylist().isSameAs(Audio540261.this.playlist))) {
                    currentTrackUpdated = true;
                }
                // Modes are read before the swap, so the new playlist takes the saved or current
                // modes rather than any stored with it.
                Playlist.RepeatMode repeatMode = Audio540261.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio540261.this.getShuffleMode();
                Playlist loadedPlaylist = Audio540261_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio540261.this.playlist = loadedPlaylist;
                    Audio540261.this.playlist.repeatMode = repeatMode;
                    Audio540261.this.playlist.shuffleMode = shuffleMode;
                    Audio540261.this.attachPlaylistToService(Audio540261.this.playlist);
                    Audio540261.this.refreshList();
                    Audio540261.this.updateModeIcons();
                    // Only a loaded playlist is written back here; for an expansion,
                    // expandPlaylist passes SAVE_AFTER_EXPANDING true with its request instead.
                    Audio540261.this.savePlaylistFile();
                    // currentTrackUpdated can only be true when audioService was non-null at the
                    // test above, so the dereference here relies on that.
                    if (currentTrackUpdated) {
                        Audio540261.this.audioService.setPlaylist(Audio540261.this.playlist);
                        Audio540261.this.audioService.startIndex = 0;
                    }
                    Audio540261.this.updatePlaybackUi();
                    if (Audio540261.this.audioService != null && Audio540261.this.isCurrentPlaylistPlaying() && Audio540261.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio540261.this.startBlinking();
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load reports not loaded, the playlist is expanded from the resource
                // arrays instead, which also starts the refresh animation.
                Audio540261.this.expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (Audio540261.this.audioService != null && (Audio540261.this.audioService.getPlaylist() == null || Audio540261.this.audioService.getPlaylist().isSameAs(Audio540261.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio540261.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio540261.this.getShuffleMode();
                Playlist newPlaylist = Audio540261_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio540261.this.playlist = newPlaylist;
                    Audio540261.this.playlist.repeatMode = repeatMode;
                    Audio540261.this.playlist.shuffleMode = shuffleMode;
                    Audio540261.this.attachPlaylistToService(Audio540261.this.playlist);
                    Audio540261.this.refreshList();
                    Audio540261.this.updateModeIcons();
                    if (updateService) {
                        Audio540261.this.audioService.setPlaylist(Audio540261.this.playlist);
                        Audio540261.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when getCurrentPlaylist returned null and nothing was
                // replaced.
                Audio540261.this.stopRefreshAnimation();
            } else if ("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; a missing status is ignored, and a status
                // name outside PlaylistStatus makes valueOf throw.
                String statusCode = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio540261.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(intent.getAction())) {
                return;
            }
            "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(intent.getAction());
        }
    }

    /**
     * Selects the track in the playlist, then asks the player to play it by index through a start
     * intent; nothing is sent when the adapter has no item at that index or the player is not
     * bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // When not bound yet, the same play intent is also used to bind, and bindRequested
            // lets onStop unbind it even if the connection never reports.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // The UI update is left to onServiceConnected, which runs once the binding is in
                // place.
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Hands the given playlist to the player, keeping the player's current track selected in it
    private void attachPlaylistToService(Playlist activePlaylist) {
        if (this.audioService != null && activePlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the player already holds this very instance there is nothing to remap; only
                // the player state is copied over below.
                if (audioPlaylist != activePlaylist) {
                    // A player holding a different playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!audioPlaylist.isSameAs(activePlaylist)) {
                        return;
                    }
                    // The player's own index is kept when it still points at the player's current
                    // item; otherwise that item is searched for in the new playlist, first as an
                    // item and then by uri. Example: the player is at index 4 but its item now
                    // sits at index 2 of the new list, so index 2 is selected.
                    int newTrackIndex = audioPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem trackItem = this.audioService.getCurrentItem();
                        if (trackItem != null) {
                            newTrackIndex = activePlaylist.indexOf(trackItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = activePlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's own selection as it
                    // was.
                    if (activePlaylist.isValidIndex(newTrackIndex)) {
                        activePlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The player's playback state is copied into the playlist even when the player
                // already held it.
                activePlaylist.playerState = this.audioService.getState();
            }
            // Reached when the player had no playlist or held an equal one; in this class every
            // setPlaylist call is followed by resetting startIndex to 0.
            this.audioService.setPlaylist(activePlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private boolean hasCachedFile(String fileName) {
        // True only when the cache service is bound and the file it maps the uri to exists; a null
        // or empty name gives false without touching the disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    public final void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Inflates the music controls, wires buttons and the list, restores dialog and refresh state,
     * and then either starts a playlist load, builds a fixed playlist from the resource arrays, or
     * waits for a load or expansion that is already running.
     */
    public void onCreate(Bundle savedInstanceState) {
        // The local copy also turns true when an info fetch was in progress, and feeds the max-age
        // choice below together with the field.
        boolean showingTrackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540261_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // When the stub inflates to nothing it is hidden, and the button lookups below simply
            // find no views.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip a full layout pass when the adapter's contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTitle == -1) {
            this.defaultTitle = AppDefaults.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            // refreshing restores an animation asked for before the menu existed;
            // onCreateOptionsMenu starts it once the refresh item is found.
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent launchIntent = getIntent();
        // The launch extra counts only on a fresh start, so recreation after a rotation does not
        // replay the requested track.
        if (launchIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With no load or expansion running, the playlist is either loaded from the saved file or
        // built directly; otherwise the broadcast of the running job delivers it to
        // playlistReceiver.
        if (!Audio540261_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540261_track_types, R.array.Audio540261_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is 86400000 ms, one day, in the normal case, and 0 when the info
                // dialog or an info fetch is being restored.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built straight from the resource arrays with the id
                // "Audio540261/playlist_40" and shown at once, without any service round trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio540261/playlist_40";
                Playlist.PlaylistBuilder audioLocations = playlistBuilder.fromResources(this, R.array.Audio540261_track_files, R.array.Audio540261_track_titles, R.array.Audio540261_track_descriptions, R.array.Audio540261_track_types);
                audioLocations.source = Playlist.PlaylistSource.AUTOMATIC;
                audioLocations.shuffleMode = getShuffleMode();
                audioLocations.repeatMode = getRepeatMode();
                audioLocations.ownerClassName = getClass().getName();
                this.playlist = audioLocations.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start works out expandability here; a recreated screen keeps the
                // values read from its saved state.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540261_track_types, R.array.Audio540261_track_files);
            }
            if (Audio540261_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager service to load Audio540261_playlist.json with the given maximum
     * age; playlistReceiver handles the LOADED and NOT_LOADED broadcasts that the manager sends.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.action.LOAD", null, this, Audio540261_PlaylistManager.class);
        loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540261_playlist.json");
        loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition in this activity's own preferences, or to
        // 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved, 0 when no row is fully visible and -1 comes
            // back; the playlist's player state and current index are stored with it, and commit
            // writes synchronously.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playerState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields with each optional section hidden when its text
     * is empty; dialog 3 starts the fetch that later fills those fields through showTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        final ScrollView scrollView;
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView text;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title shows track_has_no_title instead of hiding the row, so the
                    // dialog never opens without a title line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(this.trackInfoTitle);
                    }
                }
                // Artist, album, year, stream and description follow one pattern: heading, divider
                // and text are all hidden for a null or empty value and all shown otherwise.
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, which runs after this
                        // call returns and the new description text is set; the scroll is restored
                        // only when a description is shown.
                        scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio540261.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream goes through StreamInfoTask only when its uri differs from
                // lastHtml; otherwise the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio540261_StreamInfoListener streamTaskListener = new Audio540261_StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamTaskListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener trackTaskListener = new Audio540261_TrackInfoListener(this, item);
                // Assets are opened inside the playlist folder when one is set; for example folder
                // "music" and uri "a.mp3" give the path "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackTaskListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folderName = (this.playlist != null) ? this.playlist.folder : null;
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio540261_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched remotely by their
                // uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackTaskListener);
                this.infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the error runnable is posted.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio540261_TrackInfoErrorRunnable(this));
            }
        }
    }

    /** Forgets the finished info task, so a cancel of the progress dialog finds nothing to cancel. */
    void clearTrackInfoTask() {
        this.infoTask = null;
    }

    /** Forgets the item the info was asked for, so onSaveInstanceState no longer saves it. */
    void clearTrackInfoItem() {
        this.pendingItem = null;
    }

    /** New track info opens at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the UI handler closes the progress dialog, fills the
     * info fields and opens dialog 2; onPrepareDialog does the actual filling of the views.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                public final void run() {
                    Audio540261.this.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Null or empty stream info gives just the item title and no stream section.
                    if (info == null || info == StreamInfo.empty()) {
                        Audio540261.this.trackInfoTitle = item.title;
                        Audio540261.this.trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        Audio540261.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // A non-zero status reads as online, and the listener counts and bitrate
                        // follow on separate lines joined with the system line separator.
                        String stream = Audio540261.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio540261.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + separator + Audio540261.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + separator + Audio540261.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + separator + Audio540261.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        Audio540261.this.trackInfoShoutcast = stream;
                    }
                    // Artist, album and year are blanked here, so those sections stay hidden in
                    // onPrepareDialog; the description comes from the item.
                    Audio540261.this.trackInfoArtist = "";
                    Audio540261.this.trackInfoAlbum = "";
                    Audio540261.this.trackInfoYear = "";
                    Audio540261.this.trackInfoDescription = item.description;
                    Audio540261.this.trackInfoScrollY = 0;
                    Audio540261.this.showingTrackInfo = true;
                    Audio540261.this.showDialog(2);
                    Audio540261.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null key that differs from lastHtml; a null key counts as not new.
     */
    private boolean isNewHtml(String htmlKey) {
        return htmlKey != null && !htmlKey.equals(this.lastHtml);
    }

    /**
     * Dialog 2 wraps a freshly inflated view stored in trackInfoView; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not treat
                // the dialog as open.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        Audio540261.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio540261.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task exists; removeDialog then drops the
                        // dialog, so the next showDialog(3) builds it again through
                        // onCreateDialog.
                        if (Audio540261.this.infoTask != null) {
                            Audio540261.this.infoTask.cancel(true);
                            Audio540261.this.infoTask = null;
                            Audio540261.this.pendingItem = null;
                            Audio540261.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops only when the label view is known, and leaves the label visible, since a tick may
        // have just hidden it.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looks the bar up when onStop or nothing yet has filled it, then resets bar and label
        // together.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Mode values come from getShuffleMode and getRepeatMode, so saved preferences win over the
     * playlist and the player.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, restores the scroll
     * position, and then consumes a pending auto-play request when the player is already bound.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio540261));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // As in onServiceConnected, a requested track plays only when the player is
                // stopped or paused on another playlist, and the request is consumed either way.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    // With no request of either kind the method ends here and leaves
                    // autoPlayPending untouched.
                    if (!this.autoPlayPending) {
                        return;
                    }
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retained = false;
    }

    /**
     * Hands the manager a playlist built from id, source, modes and owner, then asks the manager
     * service to expand the four resource arrays into it and save the result to
     * Audio540261_playlist.json; the refresh animation runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540261_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio540261/playlist_40";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio540261_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540261_track_files);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540261_track_titles);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540261_track_descriptions);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540261_track_types);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540261_playlist.json");
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.action.SAVE", null, this, Audio540261_PlaylistManager.class);
        saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540261_playlist.json");
        // The playlist reaches the manager through setCurrentPlaylist rather than through the
        // intent, which carries only the file name.
        Audio540261_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Keeps the share item on the toolbar when it is visible, and keeps the refresh item only for
     * expandable playlists; a refresh asked for before the menu existed starts its animation here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current modes each time the menu opens: any shuffle
     * mode but SEQUENTIAL checks shuffle on, and a repeat mode other than ALL_TRACKS or ONE_TRACK
     * checks off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffle = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatOption;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatOption = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        repeatOption = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        repeatOption = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Shows the no_current_track message and nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // after the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case R.id.share:
                // Share text prefers the player's now-playing text plus the uri of a remote item,
                // then the playlist's selected item, then a generic line with the app name; for
                // example a remote track gives listening_to with the text followed by a space and
                // the uri.
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = buildListeningText(this.playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, new Object[]{AppDefaults.getAppName(this, this.defaultTitle)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices act only with a playlist; without one handled stays false and the
                // superclass receives the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices apply even without a playlist and leave handled false, so the
                // superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * True when the player is bound and holds a playlist equal to this one, whatever its playback
     * state: paused and stopped count too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Order: saved preference, then the playlist's mode, then the player's, then SEQUENTIAL. The
     * saved lookup already defaults to SEQUENTIAL when the key is missing, so the later steps
     * matter only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same order as getShuffleMode, with OFF as the last default; the saved lookup defaults to OFF
     * when no mode was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private SharedPreferences getPlayerPrefs() {
        // Unlike getPreferences in saveListPosition, which is keyed by this activity, this file
        // name is fixed, so the stored modes are not tied to this class.
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the local playlist and on the player's playlist, saves it and shows the
     * status text. Shuffling the player's copy is skipped when it already has the same order as
     * the local one, for example when both are one instance already shuffled above, so the two
     * orders stay in step.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        Playlist service = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            service = this.audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !service.hasSameOrder(this.playlist) : true)) {
                service.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other mode
     * reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int iconColor;
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = this.activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The player gets the mode first, then the local playlist, then the icon and the saved
     * preference; the status text is shown only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OFF and any unknown mode use the plain repeat drawable tinted inactive; ONE_TRACK swaps in
     * the repeat-one drawable, and ONE_TRACK and ALL_TRACKS both end tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int iconColor;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime grant for writing system settings, so access counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Play hands the playlist to the player and starts at the playlist's selected index, or 0
     * without a playlist. Prev and next go to the player only when it holds this playlist;
     * otherwise they move the local selection and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    public void onClick(View v) {
        if (v != null) {
            Intent serviceIntent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the index sent is 0, and the player receives a null
                    // playlist through setPlaylist just above.
                    serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, matching
     * onCreateItemContextMenu; an id of -1 and unknown groups go to the superclass, and each
     * handled group returns true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and opens dialog 3, whose onPrepareDialog starts the info fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent actionIntent = null;
        switch (groupId) {
            // Groups 1 to 3 first need write-settings access: with it they go on to the storage
            // check, without it the settings request is shown and the action resumes in
            // onActivityResult.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStorageForSound(1, trackIndex);
                        break;
                    }
                    requestWriteSettings(1, trackIndex);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStorageForSound(2, trackIndex);
                        break;
                    }
                    requestWriteSettings(2, trackIndex);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStorageForSound(3, trackIndex);
                        break;
                    }
                    requestWriteSettings(3, trackIndex);
                }
                break;
            case 4:
                // Group 4 shares the row's listening text, or the generic app-name line when the
                // item gives no text.
                if (this.shareEnabled) {
                    String text;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{AppDefaults.getAppName(this, this.defaultTitle)});
                            }
                            actionIntent = new Intent("android.intent.action.SEND");
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;
            case 11:
                // Group 11 asks for a download of the track together with a PendingIntent that
                // plays it by index in AudioService, carrying the playlist id, the manager's
                // action prefix and a load intent for the saved playlist file. Each PendingIntent
                // takes its own code from RequestCodes.next, so the two do not share a request
                // code.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540261_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio540261_PlaylistManager.createLoadIntent(this, "Audio540261_playlist.json");
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Group 12 downloads without playing; like group 11 it accepts only downloadable
                // items that are not live streams, and uses a start intent when the cache service
                // is not bound.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // playlist the player holds.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 restarts a track: for the player's current track it seeks to 0 and
                // resets the saved progress, and for any other track only the saved progress is
                // reset, which needs the cache service.
                if (this.audioService != null && this.playlist != null) {
                    boolean wasCurrentTrack = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        wasCurrentTrack = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        wasCurrentTrack = true;
                    }
                    if (wasCurrentTrack) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached file, directly through the cache service when bound,
                // otherwise through a DELETE start intent.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                            break;
                        }
                        actionIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                        startService(actionIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adds entries only for a valid index, using the index as item id and the action as group id;
     * the info entry needs a real item, and the ringtone entry also needs a phone.
     */
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One toast is reused and its text replaced; null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means the active color comes from the toolbar theme, and when that theme cannot be
     * resolved activeColor keeps its earlier value. inactiveColor starts equal to activeColor and
     * becomes the theme's secondary color when the theme resolves; transport buttons and time
     * labels take activeColor, mode icons inactiveColor.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitle = (TextView) findViewById(R.id.time_total);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a remote
     * item then gets a space and its uri appended. With no title the uri alone is used, and the
     * result is wrapped in listening_to, or empty when nothing was found.
     */
    private String buildListeningText(AudioItem item) {
        String listening = "";
        if (!(item == null || item.title == null || item.title.length() <= 0)) {
            String listeningText = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                String detail = listeningText + " (";
                if (hasArtist) {
                    detail = detail + artist;
                    if (hasAlbum) {
                        detail = detail + ", " + album;
                    }
                    if (hasYear) {
                        detail = detail + ", " + year;
                    }
                } else if (hasAlbum) {
                    detail = detail + album;
                    if (hasYear) {
                        detail = detail + ", " + year;
                    }
                } else if (hasYear) {
                    detail = detail + year;
                }
                listeningText = detail + ")";
            }
            if (item.isRemote()) {
                if (listeningText.length() > 0) {
                    listeningText = listeningText + " ";
                }
                listening = listeningText + item.uri;
            } else {
                listening = listeningText;
            }
        } else if (!(item == null || item.uri == null || item.uri.length() <= 0)) {
            listening = item.uri;
        }
        return listening.length() > 0 ? getString(R.string.listening_to, new Object[]{listening}) : "";
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves the OK and Cancel buttons and tells them apart by the which
        // argument; dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the action and track, then asks the user to open the system write-settings page
     * for this package; the answer comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        this.pendingRequest = requestCode;
        this.pendingTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any answer except the
                    // positive one drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio540261.this.pendingRequest = -1;
                        Audio540261.this.pendingTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        Audio540261.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Audio540261.this.pendingRequest = -1;
                        Audio540261.this.pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio540261.this.pendingRequest = -1;
                Audio540261.this.pendingTrack = -1;
            }
        });
    }

    /**
     * Remembers the action and track, then checks storage permission. Without it the code either
     * explains first when the platform asks for a rationale, or requests the permission directly
     * with the action code as request code, so onRequestPermissionsResult switches on 1, 2 or 3.
     * With permission the sound is set at once and the pending pair is cleared.
     */
    private void checkStorageForSound(final int requestCode, int index) {
        this.pendingRequest = requestCode;
        this.pendingTrack = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio540261.this.pendingRequest = -1;
                                Audio540261.this.pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequest at click time, so
                                // it is the action that opened this dialog.
                                ActivityCompat.requestPermissions(Audio540261.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio540261.this.pendingRequest);
                                return;
                            default:
                                Audio540261.this.pendingRequest = -1;
                                Audio540261.this.pendingTrack = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelClickListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio540261.this.pendingRequest = -1;
                        Audio540261.this.pendingTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onOkClickListener, onCancelClickListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Code 50 returns from the write-settings page: if access is now granted the remembered action
     * resumes through the storage check, otherwise it is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequest == -1 || this.pendingTrack == -1)) {
                    checkStorageForSound(this.pendingRequest, this.pendingTrack);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array counts as a denial; the pending pair is cleared after every
     * request code, including ones handed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    private boolean hasPhoneService() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService("phone");
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE
        // counts as none.
        return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * for ringtones a phone; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundName(type)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and the callers here only pass those three.
     */
    private String getSoundName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state, "mounted", counts; read-only and removed storage count as
        // unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so the text still reaches
        // onSaveInstanceState.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the controls from the player: without the player, or with the player on another
     * playlist, everything resets to 0:00 and no_track. Otherwise the bar gets the duration and
     * position and, while the player plays, the one-second poll starts.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the player only when none is shown yet or it still reads
                // no_track, so an error or stream title set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String timeStr;
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTime(timeStr);
                int duration = this.audioService.getDuration();
                // A duration of -1 shows as 0:00 rather than being formatted.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Each call sets a new listener. A user drag seeks the player only while it holds this
            // playlist, and the elapsed label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio540261.this.audioService != null) {
                        if (Audio540261.this.isCurrentPlaylistPlaying()) {
                            Audio540261.this.audioService.seekTo(progress);
                        }
                        Audio540261.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Pause shows only when playing is requested and the player holds this playlist; the two
     * buttons get opposite visibility, and each is looked up on first use.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause;
        if (playing && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540261_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the screens this one can return to, from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: unbinds both services, cancels the cache task, unregisters the three
     * receivers and drops the cached title and seek bar views. An expandable playlist is saved
     * first unless the manager is already saving or expanding.
     */
    public void onStop() {
        super.onStop();
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.playlistExpandable && !Audio540261_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch; this is the only place where audioService is set back to null.
     */
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 leaves the controls background alone; the title text color is passed on as the
     * active color for the buttons and labels.
     */
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Binds the cache service and the player service, registers the three receivers once each,
     * then draws the controls; the player bind uses a START action intent.
     */
    public void onStart() {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!this.cacheBound)
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a bind whose connection has not arrived yet from being started a
        // second time.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540261.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves the info dialog texts and scroll offset, the refresh flags and the status text under
     * the same keys that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * A screen returning from the background with an expandable playlist syncs it again: an
     * EXPANDED status runs the expansion again, and a SAVED status reloads the file with a one-day
     * maximum age.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio540261_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Set when a refresh animation was requested before refreshItem existed; saved in state and
     * consumed by onCreateOptionsMenu.
     */
    private boolean refreshing;

    // Remembers a pending refresh animation when the menu item does not exist yet
    private void startRefreshAnimation() {
        boolean refreshing = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            refreshing = false;
        }
        this.refreshing = refreshing;
    }

    /**
     * Clears the flag even when no refresh item exists, so a later menu build does not start an
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshing = false;
    }

    /**
     * Loads the content banner again into the same layout that onCreate used.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
