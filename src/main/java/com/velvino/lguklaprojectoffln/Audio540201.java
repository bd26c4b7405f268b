/*
 * Runs one audio playlist screen: a track list, a transport bar, and menus for sharing, track
 * details, downloads and setting a track as a sound. Playback lives in AudioService and caching in
 * AudioCacheService; both are bound in onStart and unbound in onStop, so code null-checks
 * audioService and cacheService or starts the service by intent. The playlist is either built from
 * resource arrays or loaded by Audio540201_PlaylistManager, which answers with local broadcasts
 * and hands the list over through its static slot. Service broadcasts and a one-second poller
 * drive the controls only while isPlayingCurrentPlaylist holds. Shuffle and repeat modes persist
 * in shared preferences and are copied into both playlists.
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

import java.io.File;
import java.io.IOException;

public class Audio540201 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this screen; the static block sets it to true
     * once, when the class is loaded.
     */
    private static boolean firstRun;
    static {
        firstRun = true;
    }

    /**
     * Static helper shared by all instances; isParentReachable delegates to its isReachable with
     * the string "material".
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Each of the three receivers is non-null only between its registration in onStart and its
     * removal in onStop. The null checks there keep a receiver from being registered twice, or
     * unregistered when it never was.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate, before onStart registers any receiver. All three receivers go through it,
     * so they hear only broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background cache reconciliation pass. onStop cancels it with interruption and drops the
     * reference; AsyncTask then calls onCancelled instead of onPostExecute, so a stopped screen's
     * list is not redrawn.
     */
    private CacheSyncTask cacheTask;

    // track info
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     * showingTrackInfo is true from showTrackInfo until the dialog's OK or cancel, and it is read
     * together with this view in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details scroll view. onSaveInstanceState captures it, onCreate
     * restores it, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets
     * it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 shows. fillTrackInfo writes them,
     * onPrepareDialog hides each row whose value is null or empty, and all six survive recreation
     * through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. A non-null value tells
     * onCreate after recreation that a load was in progress; showTrackInfo, the progress dialog's
     * cancel listener and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption. onPrepareDialog replaces it each time it starts a new load.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with a live stream's uri before a stream info request. When they are equal, the
     * request is skipped and only the item's own data is shown. Volatile, so a write from another
     * thread is seen by the next read. Its value survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // lists/menus
    private boolean playlistExpandable;
    /**
     * When set, row 0 is played once both the service and the playlist are available.
     * onServiceConnected and refreshList consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Both list fields are created in onCreate. Several methods use recyclerView without a null
     * check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while it is in the options menu, and null once onCreateOptionsMenu has
     * removed it. startRefreshIndicator expands its action view; stopRefreshIndicator collapses
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by startRefreshIndicator only when the menu item did not exist yet, so
     * onCreateOptionsMenu can start the indicator once it does. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu. It is true for an expandable
     * playlist and is saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    // service
    private AudioService audioService;
    /**
     * Set in cacheConnection's onServiceConnected. It is read on the main thread and also from the
     * background thread of CacheSyncTask.
     */
    private AudioCacheService cacheService;

    // views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the methods that set them. onStop nulls trackTitleView
     * and seekBar, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause share one place on screen; updatePlayPauseButtons makes exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playlist shown by this screen. It may or may not be the one the service is playing, and
     * isPlayingCurrentPlaylist compares the two. onServiceConnected can replace it with the
     * service's own instance.
     */
    private Playlist playlist;
    /**
     * Starts at -1 and is filled in onCreate from AppDefaults.getAppNameId. The share actions pass
     * it to AppDefaults.getAppName to build their fallback text.
     */
    int sourceId;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the list row it applies to. Both
     * are kept while a permission prompt or the write-settings screen is open, and -1 in both
     * means nothing is pending. Despite its name, pendingRequestType holds the row position.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen.
     */
    private Toast toast;
    /**
     * Last real swatch passed to onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * primaryColor tints the transport icons, the title and the times; accentColor tints the
     * shuffle and repeat indicators when they are idle. Both start at the constant set in the
     * constructor until applyThemeColors replaces them.
     */
    private int primaryColor;
    private int accentColor;

    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false; onStop unbinds when either is true, then
     * clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Feature switches for the context menu entries and their handlers; the constructor turns all
     * three on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;

    // service binders
    private ServiceConnection serviceConnection;
    /**
     * cacheBound holds bindService's return value, so it is true from a successful bind request
     * onward, before this connection's callback runs.
     */
    private ServiceConnection cacheConnection;

    // animation
    private BlinkTimer blinker;
    private CacheRequest cacheMonitor;
    /**
     * shareActionVisible decides in onCreateOptionsMenu whether the share item stays as an
     * always-shown action. shareEnabled gates the share entry of the context menu and its handler.
     */
    private boolean shareActionVisible;
    private boolean shareEnabled;
    /**
     * Visibility the blinker applies to the elapsed time label on its next tick.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, which for an
     * Android activity is the main thread. Dialog changes coming from the loaders go through it.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once: onServiceConnected or refreshList resets it to -1, whichever first has both the
     * service and a playlist.
     */
    private int autoPlayTrack;

    private boolean cacheBound;
    // status
    private String statusText;

    /**
     * Reports a phone radio unless a TelephonyManager exists and says PHONE_TYPE_NONE; with no
     * TelephonyManager at all the result is true. The ringtone menu entry and setTrackAsSound use
     * it to refuse ringtone setup on devices that report no phone type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state counts. A read-only mount or an absent volume returns false,
     * and setTrackAsSound then shows the no-external-storage message.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and,
     * when the audio service is bound, with what is playing. doInBackground returns whether any
     * record changed, and onPostExecute then redraws the list on the main thread. owner must be
     * assigned before execute, since doInBackground reads it at once and every access goes through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio540201 owner;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Turns true as soon as any record is changed; rows that are left as they were do not
            // set it.
            boolean result = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Network conditions are read once per pass, so every item is judged by the same
                // two answers.
                boolean cacheUsable = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();
                int itemCount;
                // With the audio service bound, the pass also records play state; without it only
                // the file checks run.
                if (owner.audioService != null) {
                    // The service's current item counts only when the service is on this very
                    // playlist; otherwise the placeholder from AudioItem.empty() is compared. The
                    // play-state checks below also test playingCurrentPlaylist, so the placeholder
                    // never makes a row count as playing.
                    boolean playingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService
                            .getPlaylist());
                    AudioItem currentItem = (playingCurrentPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty());
                    itemCount = owner.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameFile = item.matches(currentItem);
                            // Only items that already have a cache record are reconciled here. An
                            // item without one goes straight to the play-state step below.
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem existingItem = owner.cacheService.getCacheItem(url);
                                // A complete record stays complete only while caching is usable
                                // and its file exists; otherwise it is marked incomplete. For
                                // example, a finished download whose file was deleted becomes
                                // incomplete here.
                                if (existingItem.complete) {
                                    if (!(cacheUsable && owner.isCachedFileAvailable(url))) {
                                        owner.cacheService.setItemComplete(url, false);
                                        result = true;
                                    }
                                } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && owner.isCachedFileAvailable(url)) {
                                        owner.cacheService.setItemComplete(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state is read from the record object fetched above, before
                                // the updates just made.
                                CacheItem.CacheState cacheState = existingItem.state;
                                // Queued items start downloading only when the network allows it
                                // and the item is a downloadable file rather than a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (
                                        (cacheState == CacheItem.CacheState.PLAYING ||
                                                cacheState == CacheItem.CacheState.STREAMING)
                                                &&
                                        (!playingCurrentPlaylist || !sameFile)) {
                                    owner.cacheService.setItemState(url,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The row the service is on takes its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state changes
                            // nothing and leaves result as it is. This step runs whether or not
                            // the item had a record.
                            if (playingCurrentPlaylist && sameFile) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setItemState(url, owner.audioService
                                            .isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completion and download checks run.
                    // continue skips result for rows whose record is already right or is in
                    // another state.
                    itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasItem(url)) {
                                CacheItem existingItem = owner.cacheService.getCacheItem(url);
                                if (existingItem.complete) {
                                    if (cacheUsable && owner.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemComplete(url, false);
                                } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && owner.isCachedFileAvailable(url)) {
                                        owner.cacheService.setItemComplete(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url, CacheItem
                                                .CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if ((!isCancelled()) && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fields that refer to this instance, the two service connections and the blink timer, are
     * created here rather than where they are declared. sourceId, both pending request fields,
     * displayRotation and autoPlayTrack start at -1, meaning not yet known or nothing pending.
     */
    public Audio540201() {
        this.sourceId = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareActionVisible = true;
        this.blinkState = false;
        handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;

        this.serviceConnection = new ServiceConnection() {
            // Runs once AudioService is bound. It takes the service from the binder, refreshes the
            // controls and restores the paused blink. Then it reconciles the two playlists and
            // runs any pending auto-play. Every step below checks audioService for null before
            // using it.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty playlist that isSameAs this one,
                    // the screen adopts the service's instance, so both sides share one object and
                    // its current index. If the service has no playlist or an empty one, this
                    // screen's playlist is handed to it. A different, non-empty service playlist
                    // is left alone.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView
                                    .getAdapter());
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    // A pending auto-play track starts only when the service is stopped, or paused
                    // on another playlist, so a track already playing or paused here is not
                    // restarted. autoPlayTrack is cleared either way, so it fires at most once.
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
                // The indicators are refreshed here because getShuffleMode and getRepeatMode can
                // fall back to the service's modes.
                updateShuffleIndicator(Audio540201.this.getShuffleMode());
                updateRepeatIndicator(Audio540201.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Selects the shared cache file "audio_cache.dat" first. Only then does it ask,
                // through requestMergeAndDelete, for the file named after this class to be
                // processed, so that request reaches a service that already has the shared file
                // selected.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.switchToFile("audio_cache.dat");

                String legacyCacheFile = "Audio540201_cache.dat";
                cacheService.requestMergeAndDelete(legacyCacheFile);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // cacheMonitor is dropped together with the connection.
                cacheMonitor = null;
            }
        };
        // Each tick applies blinkState to the elapsed time label and then flips it. Starting from
        // false, the label goes invisible, visible, invisible and so on. Nothing happens until
        // currentTimeView has been looked up.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    TextView resolvedTextView = currentTimeView;
                    int resolvedVisibility = (blinkState) ? View.VISIBLE : View.INVISIBLE;
                    resolvedTextView.setVisibility(resolvedVisibility);
                    blinkState = !blinkState;
                }
            }
        });
    }

    /**
     * From API level 23 the system-settings permission is granted at runtime and checked with
     * Settings.System.canWrite; on older levels it is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Second stage of setting a track as a sound, after write-settings access. The request code
     * and row are stored first, because the rationale dialog and onRequestPermissionsResult read
     * them later. If the permission is already granted, setTrackAsSound runs at once and the
     * pending fields are cleared. If not, a rationale dialog appears when the system asks for one;
     * otherwise the permission is requested directly.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK requests the permission with the stored code, so
                            // onRequestPermissionsResult can tell ringtone, notification and alarm
                            // apart. Cancel, any other button, and dismissing the dialog all clear
                            // the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio540201.this, new String[]
                                        {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // No rationale is needed here; the answer arrives in onRequestPermissionsResult
                // under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code does
            // nothing here but still clears the pending fields below.
            switch (requestCode) {
                case 1: {
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing. The Toast is created once with empty text and reused from
     * then on.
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
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * oldest accepted age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; the second makes the screen expand
     * the playlist instead. onCreate passes 0 while it restores a dialog state.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.LOAD",
                null, this, Audio540201_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540201" + "_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds share text. Example: title "Song", album "A", artist "B" gives "Song (A, B)". A
     * shareable item gets a space and its uri appended. An empty title falls back to the bare uri,
     * whether shareable or not. Null item or uri leaves the label empty. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With no album: title "Song", artist "B" and year "Y" give "Song (B, Y)". With
                // only a year, the result is "Song (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote() && title.length() > 0) {
                    title += " ";
                }
                if (item.isRemote()) {
                    title += item.uri;
                }
                label = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // Returning "" lets callers detect the empty case and share the app name instead, as
        // onContextItemSelected and the share option do.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Builds the row context menu. Each entry's group id selects the action in
     * onContextItemSelected, and its item id carries the row position: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. An invalid position gives an empty menu. A null
     * item gets the generic title and no info entry, and the ringtone entry also needs
     * hasTelephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The argument says whether the service is playing, and it counts only when the service holds
     * this screen's playlist. In that case pause shows and play hides; otherwise play shows and
     * pause hides. For example, while another screen's playlist plays, play still shows here. Both
     * buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean visible_ = (visible && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible_) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible_) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only that the bound service holds a playlist that isSameAs this screen's, not whether
     * audio is running. It is false while unbound or before a playlist exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable tinted with accentColor. SHUFFLE only
     * switches the tint to primaryColor and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere: the local playlist, the service's playlist, the
     * indicator, the PLAYLIST_MODE preference and an optional toast. Switching to SHUFFLE reorders
     * the local list first. When the service holds the very object this screen uses, that first
     * shuffle already reordered it, and hasSameOrder decides whether the service's list is
     * shuffled again. With no local playlist, the service's list is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean clonePlaylist;
                if (playlist != null) {
                    clonePlaylist = (!servicePlaylist.hasSameOrder(playlist));
                } else {
                    clonePlaylist = true;
                }
                if (clonePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode reads the new value right
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon tinted with accentColor. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the indicator, stores
     * REPEAT_MODE with a synchronous commit, and shows info when it is non-empty. Unlike shuffle,
     * the service gets the mode through setRepeatMode rather than through its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist and has a track, the bar's range is the track duration, and progress and
     * labels follow the current position, with -1 read as "0:00". The one-second poller is posted
     * while it plays. Otherwise everything returns to idle, with the no_track title, the blink
     * stopped and the list redrawn. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                boolean isPlaying = audioService.hasTrack();
                if (isPlaying) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, or the status is
                    // null or the no_track text. An error message set by a broadcast therefore
                    // survives, while playTrack, which nulls trackTitleView, forces a refresh.
                    if (trackTitleView == null || statusText == null || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    timeString = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        timeString = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        // Each call made while playing posts another poll, and the poller then
                        // reposts itself every 1000 ms for as long as the service keeps playing.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags while the service holds this playlist. The elapsed
                // label follows the thumb even otherwise, as long as the service is bound. A new
                // listener is installed on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean
                            fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView comes from onCreate, which runs before onStart calls this method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The scroll row comes from the activity-private preferences of getPreferences, a different
     * file from the one getPrefs uses for modes. The default is row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, together with the playlist's
     * player state name and current index. They go into the same activity-private preferences that
     * restoreListPosition reads. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playerStateEnum = playlist.playerState.name();
                        editor.putString("playerState", playerStateEnum);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the action and the file name. The playlist itself goes into the
     * manager's static slot through setLoadedPlaylist, so that slot is set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.SAVE",
                null, this, Audio540201_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540201" + "_playlist.json");
        Audio540201_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the refresh item already exists, its action view is expanded now; otherwise
     * refreshInProgress records the request so onCreateOptionsMenu can start it later. For
     * example, onCreate calls this while the manager is expanding, before the menu exists, so the
     * flag becomes true.
     */
    private void startRefreshIndicator() {
        boolean progress;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        } else {
            progress = true;
        }
        refreshInProgress = progress;
    }

    /**
     * Collapses the item if it is present, and clears the deferred flag so a later menu build does
     * not restart the indicator.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Looks the label up once and caches it; without the view, the call does nothing. setTotalTime
     * below works the same way.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * -1 means no swatch: primaryColor is then taken from the toolbar theme, and stays unchanged
     * when no toolbar theme is set. Any other value becomes primaryColor directly. accentColor is
     * the theme's secondary colour, with primaryColor as its fallback argument, and equals
     * primaryColor when there is no theme. The two colours are then applied to each control that
     * is present.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.primaryColor = swatch;
            }
        } else {
            this.primaryColor = swatch;
        }
        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Starts the row at position. The local current index is set first, then the item is fetched
     * through the adapter; without an item or a bound service nothing else happens. Otherwise the
     * service receives this playlist and a PLAY intent with the track index. trackTitleView is
     * nulled so updatePlaybackUi rewrites the title. If the connection is not up, the same intent
     * is used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            AudioItem adapterItem = adapter.getItem(position);
            item = adapterItem;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Analytics title and type for this screen: the activity title string and "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540201_activity_title);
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
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException. Every caller passes TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(textId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 marks the return from the system write-settings screen opened by
     * showWriteSettingsDialog. If access was granted and a request is pending, the flow resumes at
     * the storage permission step; if not, the pending request is dropped. Every result also goes
     * to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport bar clicks. play hands this playlist to the service and starts it at the local
     * current index, or 0 without a playlist; pause and stop send the matching service actions.
     * prev and next go to the service when it holds this playlist; otherwise only the highlighted
     * row moves. Every service action needs a bound service.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // startIndex is reset to 0, as after every other setPlaylist call in this
                        // class.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                                track);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE",
                                0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
                    // each with its own toast.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        String info = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(mode, info);
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String info = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(mode, info);
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF: {
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            String info = getString(R.string.repeating_current_song);
                            setRepeatMode(mode, info);
                            break;
                        }
                        case ONE_TRACK: {
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            String info = getString(R.string.repeating_all_songs);
                            setRepeatMode(mode, info);
                            break;
                        }
                        case ALL_TRACKS: {
                            mode = Playlist.RepeatMode.OFF;
                            String info = getString(R.string.repeat_is_off);
                            setRepeatMode(mode, info);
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
    }

    /**
     * Runs the action picked in a row's context menu; the item id is the row position and the
     * group id the action. Groups 1 to 3 set a sound, 4 shares, 6 opens track info, 11 downloads
     * then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
     * rewinds and 19 deletes the cached file. Handled groups return true; other groups and an id
     * of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex = item.getItemId();
        if (rowIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;

            switch (groupId) {
                case 1: {
                    // Write-settings access is checked first. Without it the system settings
                    // screen is offered, and the flow resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, rowIndex);
                        } else {
                            showWriteSettingsDialog(1, rowIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, rowIndex);
                        } else {
                            showWriteSettingsDialog(2, rowIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, rowIndex);
                        } else {
                            showWriteSettingsDialog(3, rowIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(rowIndex);
                            if (shareItem != null) {
                                // buildTrackLabel returns "" when the item has neither a title nor
                                // a uri; the app name is shared instead.
                                String text = buildTrackLabel(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppDefaults.getAppName(this,
                                            sourceId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(rowIndex);
                        if (infoItem != null) {
                            // The item is parked in pendingTrackItem. showDialog(3) leads to
                            // onPrepareDialog, which starts the loader for it.
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(rowIndex);
                        // Download-then-play applies only to downloadable items that are not live
                        // streams; for any other item the choice does nothing.
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Two request codes from RequestCodes.next keep the play PendingIntent
                            // and the load PendingIntent apart. PendingIntents that share a
                            // request code and differ only in extras are treated as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String label = playItem.title;
                            // The PLAY intent targets AudioService directly and carries the track
                            // index, player type 0, the playlist id, the manager prefix and, when
                            // present, the title. It is handed over as a PendingIntent rather than
                            // started now.
                            Intent playIntent = new Intent(
                                    "com.velvino.lguklaprojectoffln.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                                    rowIndex);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null) {
                                String playlistId = currentPlaylist.id;
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                        playlistId);
                            }
                            String playlistManagerPrefix = Audio540201_PlaylistManager.getPrefix();
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                    playlistManagerPrefix);
                            if (label != null && !label.isEmpty()) {
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE",
                                        label);
                            }
                            // A PendingIntent that loads the saved playlist file is attached to
                            // the play intent as an extra.
                            Intent loadIntent = Audio540201_PlaylistManager.createLoadIntent(this,
                                    "Audio540201_playlist.json");
                            PendingIntent pendingPlaylist = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                    pendingPlaylist);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise the
                                // same request goes out as a DOWNLOAD intent with AUTOPLAY true
                                // and the play PendingIntent, so it is sent even before binding
                                // completes.
                                if (cacheService != null) {
                                    cacheService.requestDownload(playItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                            playItem.uri);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(rowIndex);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(downloadItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(rowIndex);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                // Both groups play the row the same way a tap does, through playTrack.
                case 14:
                case 15: {
                    playTrack(rowIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause, stop and rewind act on the audio only when the service holds this
                    // playlist and the row is its current index. Otherwise groups 16 and 17 do
                    // nothing.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingSelectedItem = (playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(rowIndex));
                        if (playingSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingSelectedItem = (playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(rowIndex));
                        if (playingSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    // For the current track, rewind seeks to 0 and resets its cached progress. Any
                    // other row only has its cached progress reset, which needs the cache service.
                    // The list is redrawn only if something changed.
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingSelectedItem = (playlist.isSameAs(servicePlaylist)
                                && playlist.isCurrentIndex(rowIndex));
                        if (playingSelectedItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(rowIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(rowIndex), 0);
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
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(rowIndex);
                        if (deleteItem != null) {
                            // Delete goes to the bound cache service directly, or as a DELETE
                            // intent when the service is not bound.
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(deleteItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Builds the screen in a fixed order: controls inflated from the stub and wired to onClick,
     * the list set up, saved state restored, the auto-play extra read on a fresh start only, and
     * then the playlist obtained. Volume keys, the ad banner, rotation and theme colours come
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540201_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            int controlsId = View.NO_ID;
            // NO_ID as the inflated id lets the inflated root keep the id from its own layout
            // file.
            controlsStub.setInflatedId(controlsId);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // recyclerView is used from here on without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppDefaults.getAppNameId(this);
        }
        boolean restoredProgress = false;

        // Restores what onSaveInstanceState wrote, key by key.
        if (savedInstanceState != null) {
            boolean restoredFlag = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredFlag;
            String restoredText = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = restoredText;
            AudioItem restoredItem = savedInstanceState.getParcelable
                    ("GettingTrackInfo");
            pendingTrackItem = restoredItem;
            // restoredProgress becomes true when the details dialog was showing or a details load
            // was pending.
            if (pendingTrackItem != null) {
                restoredFlag = true;
            }
            restoredProgress = restoredFlag;
            restoredText = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = restoredText;
            restoredText = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = restoredText;
            restoredText = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = restoredText;
            restoredText = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = restoredText;
            restoredText = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = restoredText;
            restoredText = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = restoredText;
            int restoredCount = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = restoredCount;

            String savedStatus = savedInstanceState.getString("StatusText");
            statusText = savedStatus;
            // A saved status goes straight to the title view, so the text is back on screen before
            // the service reconnects.
            if (savedStatus != null) {
                setTrackTitle(savedStatus);
            }

            restoredFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshInProgress = restoredFlag;
            restoredFlag = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshNeeded = restoredFlag;
            restoredFlag = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = restoredFlag;
        }
        Intent intent = getIntent();
        // Read only on a fresh launch, so recreation, for example after a rotation, does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, this screen starts its own playlist work. An expandable
        // playlist is requested from the manager; any other is built from resource arrays at once.
        // While the manager is busy, the screen waits for that work's broadcast and only starts
        // the refresh indicator.
        if (!Audio540201_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540201_track_types,
                    R.array.Audio540201_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload at most once a day unless a dialog state is being restored
                long maxAgeMillis = (!showingTrackInfo && !restoredProgress)
                        ? 86400000L : 0L;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The playlist gets the same id, AUTOMATIC source, saved modes and owner class
                // name that expandPlaylist assigns.
                builder.id = "Audio" + "540201" + "/playlist_" + "22";
                builder = builder.fromResources(this, R.array.Audio540201_track_files,
                        R.array.Audio540201_track_titles,
                        R.array.Audio540201_track_descriptions,
                        R.array.Audio540201_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // The service is bound only in onStart, so audioService is still null here on a
                // new instance. Auto-play is therefore left to onServiceConnected.
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes playlistExpandable; after
            // recreation both values came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540201_track_types,
                        R.array.Audio540201_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio540201_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the colours from the toolbar theme; onToolbarSwatchReady
        // may apply them again later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details in the inflated trackInfoView; OK or cancel clears
     * showingTrackInfo, so onPrepareDialog and onSaveInstanceState treat it as closed. Dialog 3 is
     * an indeterminate progress dialog, and cancelling it stops the running loader. Other ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The cancel acts only while a loader exists. removeDialog discards the
                        // instance instead of keeping it, so the next showDialog(3) builds and
                        // prepares a fresh one.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Share stays as an always-visible action when shareActionVisible is true and is removed
     * otherwise. Refresh stays only when refreshNeeded is true, and a refresh started before the
     * menu existed is started now through the deferred flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again into the same content ad layout when the delayed ad load arrives.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels a running detail loader and drops the pending item and the service reference.
     * Unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle options leave ok false, so super also sees them after the mode is set; repeat
     * options need a playlist. Refresh saves the scroll position and then asks the manager to
     * expand. goto_current_track only shows the no_current_track message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean ok = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                ok = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    ok = true;
                }
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service's now-playing text plus a remote uri, then
                // from the local current item, and finally from the app name. Example: now-playing
                // text "Song" on a remote stream gives the listening_to text for "Song", a space
                // and the stream uri. A no_track text is skipped, which leaves only the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName
                            .equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this,
                            sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                ok = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                ok = true;
                break;
            }
            default:
                break;
        }
        return (ok || super.onOptionsItemSelected(item));
    }


    /**
     * Saves the list position on every pause so a return can restore it, and clears the flag set
     * for a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * loader for pendingTrackItem: stream info for live streams, asset info for bundled files,
     * remote info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the details were requested through showTrackInfo and
                // the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    // Artist, album, year, stream status and description each have a heading, a
                    // divider line and a text. All three show together when the value is
                    // non-empty, and are hidden with GONE otherwise, so an empty section takes no
                    // space.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if (artist != null && artist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(artist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if (album != null && album.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(album);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if (year != null && year.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(year);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcast = trackInfoShoutcast;
                    if (shoutcast != null && shoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id
                            .description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id
                            .description_text);
                    String description = trackInfoDescription;
                    if (description != null && description.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(description);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted, which defers scrollTo until after the current
                            // preparation, when the scroll view can apply trackInfoScrollY.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView_ = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView_.scrollTo(0, trackInfoScrollY);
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
                }
                break;
            }
            case 3: {
                AudioItem requestedItem = pendingTrackItem;
                if (requestedItem != null) {
                    final AudioItem localItem = requestedItem;
                    // Live streams go to StreamInfoTask, unless the uri equals lastBadHtml;
                    // then basic item info is shown without a request.
                    if (localItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(localItem.uri)) {
                            pendingTrackItem = localItem;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(
                                    new Audio540201_StreamInfoListener(this, localItem));
                            trackInfoLoader = shoutcastTask;
                            shoutcastTask.execute(new String[]{localItem.uri});
                            return;
                        }
                        showTrackInfo(localItem, StreamInfo.empty());
                        return;
                    }
                    // Non-stream items: bundled assets are opened from the playlist's folder, and
                    // anything else goes to RemoteInfoTask with its uri.
                    pendingTrackItem = localItem;
                    Audio540201_TrackInfoListener dialogListener = new Audio540201_TrackInfoListener(this, localItem);
                    if (localItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(dialogListener);
                        trackInfoLoader = assetInfoTask;
                        try {
                            String audioPath = localItem.uri;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            String path = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + audioPath : audioPath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio540201_TrackInfoFallback(this, localItem));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(dialogListener);
                    trackInfoLoader = remoteTask;
                    remoteTask.execute(new String[]{localItem.uri});
                    return;
                }
                // No pending item means nothing to load. The error runnable is posted so it does
                // not run while the dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Audio540201_TrackInfoErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu radio item that matches the current shuffle and repeat modes each time
     * the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode rate = getShuffleMode();
                MenuItem rateItem;
                if (rate == Playlist.ShuffleMode.SEQUENTIAL) {
                    rateItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    rateItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (rateItem != null) {
                    rateItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rate = getRepeatMode();
                MenuItem rateItem;
                switch (rate) {
                    case ONE_TRACK: {
                        rateItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        rateItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        rateItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (rateItem != null) {
                    rateItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is ringtone. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    AudioItem returnItem = playlist.getItem(position);
                    item = returnItem;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundType = getSoundTypeName(ringtoneType);
                        Toast toast = Toast.makeText(this, getString(R.string
                                .unable_to_set_live_stream, soundType), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string
                                .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string
                            .error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String soundType = getSoundTypeName(ringtoneType);
            Toast toast = Toast.makeText(this, getString(R.string
                    .unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * StreamInfo.empty() is compared by reference and means no online data. With data, the title
     * gains the song title after a blank line: "Station", two line separators, then "Song". The
     * stream block lists status, current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are cleared so onPrepareDialog hides them.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo onlineInfo) {
        String shoutcast;
        if (onlineInfo != null && onlineInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = onlineInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + onlineInfo.getSongTitle()
                    : item.title;
            shoutcast = getString(onlineInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    onlineInfo.currentListeners, onlineInfo.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, onlineInfo.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, onlineInfo.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, onlineInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Package-private; onPrepareDialog also calls it for a live stream whose uri equals
     * lastBadHtml. The loader and pending item are cleared at once. The dialog switch is posted to
     * the handler, which runs on the main thread: there the progress dialog is removed, the fields
     * are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo onlineInfo) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, onlineInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info steps of the loaded and not-loaded helpers: the finished loader
     * is forgotten, the dialog opens scrolled to the top, and no item is pending any more.
     */
    void clearTrackInfoLoader() {
        trackInfoLoader = null;
    }

    /**
     * Resets only the stored scroll offset; an open dialog is not scrolled.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Only clears the field; it neither cancels a loader nor closes dialog 3.
     */
    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * True for a non-null value that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as different; a null argument gives false.
     */
    private boolean isDifferentFromLastHtml(String urlOrHtml) {
        return urlOrHtml != null && !urlOrHtml.equals(lastBadHtml);
    }

    /**
     * Starts a full expansion by the manager service. A playlist built without track arrays,
     * carrying this screen's id, modes and owner class, goes into the manager's static slot first.
     * The EXPAND intent then carries the four resource array ids, the file name and a
     * save-after-expanding flag. PlaylistManagerReceiver stops the indicator on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540201_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio" + "540201" + "/playlist_" + "22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio540201_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540201_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540201_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540201_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540201_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540201" + "_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * Codes 1, 2 and 3 come from ensureStoragePermission; a grant resumes setTrackAsSound with the
     * stored row and the matching type. An empty grantResults array, as when the request is
     * interrupted, counts as refused. Other codes go to super. The pending fields are cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * The stored preference wins. The playlist, service and OFF fallbacks apply only when getPrefs
     * returns null, and because getSavedRepeatMode defaults to OFF, a value that was never stored
     * reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf needs an exact constant name, which the mode.name() value written by
     * setRepeatMode provides.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the activity-private file
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Starts the blink timer that flashes the elapsed time while playback is paused.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and forces the label visible, so a pause that ended mid-blink does not leave
     * it hidden. Does nothing before the label has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Two different objects that are isSameAs each other: the loaded list takes over
                // the service's current track. When the service list's index is -1, or does not
                // point at the service's current item, that item is searched in the loaded list,
                // first as an item, then by uri. Example: index -1 while the service plays X, and
                // X sits at row 2 of the loaded list, so row 2 is selected. A list that is not the
                // same returns without handing anything over.
                if (servicePlaylist != loadedPlaylist) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = loadedPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes on the service's playback state; with no service playlist
                // it is handed over as it is.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Installs the adapter on the first call and swaps its playlist on later calls, then restores
     * the saved scroll row. A pending auto-play follows the same rule as onServiceConnected: only
     * when the service is stopped, or paused on another playlist. Without both a service and a
     * playlist, nothing plays and the pending values stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540201);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playNow = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playNow)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so it returns before autoPlayPending would be cleared.
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playNow = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playNow)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Listens for AudioService broadcasts and mirrors them on the controls, ignoring all of them
     * unless the service holds this screen's playlist. Registered in onStart and removed in
     * onStop, so it runs only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // State names are parsed with valueOf, so the extra must hold an exact
                // PlaybackState name. Preparing shows the new title and the pause button with a
                // zeroed bar. Stopped zeroes the bar, shows play and blanks any status other than
                // no_track. Playing refreshes everything, and Paused shows play and starts the
                // blink. Every state change then redraws the list.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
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
                        if (statusText != null && !statusText.equals(getString(R.string
                                .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move a seek bar that has already been looked up, along
                // with the elapsed label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no_track text. A real text is replaced by ""
                // when the service is stopped and the status shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title. Because statusText then differs
                // from no_track, updatePlaybackUi keeps it while a title view is cached.
                String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Polls the service position once a second while it plays; the progress and the elapsed label
     * follow it, and -1 shows "0:00". The runnable reposts itself only while isPlaying stays true,
     * so pausing ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int pollFrequency = 1000;
                        seekBar.postDelayed(seekBarUpdater, pollFrequency);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and the title
     * checks see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Handles the manager service's broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt
     * the playlist from the manager's static slot, reapply the saved modes, merge it with the
     * service, and refresh the list and indicators. LOADED also saves the list back and refreshes
     * the controls; EXPANDED stops the refresh indicator. PLAYLIST_NOT_LOADED starts an expansion,
     * and an ERROR with status ERROR_EXPANDING stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one.
                boolean playingServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540201_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(Audio540201.this.getShuffleMode());
                    updateRepeatIndicator(Audio540201.this.getRepeatMode());
                    savePlaylist();
                    // The service gets the new object only when it had no playlist or its playlist
                    // matched the old local one.
                    if (playingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingServicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540201_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(Audio540201.this.getShuffleMode());
                    updateRepeatIndicator(Audio540201.this.getRepeatMode());
                    if (playingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra"
                        + ".STATUS");
                if (text != null) {
                    // The status extra must hold an exact PlaylistStatus name for valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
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
     * Acts only for expandable playlists: refreshes the ads, then reads the manager's status.
     * EXPANDED triggers a new expansion, and SAVED a load that accepts a file up to a day old;
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio540201_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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

    /**
     * Marks that the instance is being torn down for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live scroll
     * view only while the details dialog is showing; otherwise that key is not written, and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless it is bound or binding already, binds the
     * cache service once, and registers the three local receivers under guards against double
     * registration. updatePlaybackUi then refreshes the controls at once, and onServiceConnected
     * refreshes them again when the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.velvino.lguklaprojectoffln.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound keeps bindService's return value, so a bind that returned false is tried
        // again on the next onStart.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                    "com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }



    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy. Then the cache
     * pass is cancelled, both services are unbound, the receivers are unregistered, and cached
     * views are forgotten so they are looked up again. Finally the refresh indicator and the blink
     * stop. audioService keeps its reference until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio540201_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
        stopBlink();
    }

    /**
     * A real swatch colours the controls bar. The text colour is passed to applyThemeColors as its
     * swatch, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            int controlsId = R.id.music_controls;
            LinearLayout controlsLayout = (LinearLayout) findViewById(controlsId);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout; onCreate looks up views such as R.id.recycler in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * First stage of setting a sound when write-settings access is not granted. The request code
     * and row are stored, then a confirmation offers the system ACTION_MANAGE_WRITE_SETTINGS
     * screen for this app's package. That screen is started with request code 50 so
     * onActivityResult can resume the flow. Cancel, any other button, or dismissing the dialog
     * clears the pending request.
     */
    private void showWriteSettingsDialog(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        String message = this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }
}
