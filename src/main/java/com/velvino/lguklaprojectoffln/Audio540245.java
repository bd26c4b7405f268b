/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and keeps the play controls, seek bar
 * and title in step with local broadcasts from those services. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio540245_PlaylistManager, which hands it
 * back through a static loaded-playlist slot and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the activity's
 * playlist and the service's. Bindings and receivers are set up in onStart and released in onStop.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the adapter, so taps on buttons, taps on rows and long-press menu
 * choices all come back to onClick, onItemClick and onContextItemSelected.
 */
public class Audio540245 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them;
     * showing the getting-info dialog starts the fetch whose result later opens the track-info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_INFO_ID = 3;
    /**
     * Request code for the system write-settings screen, kept apart from the ringtone codes 1 to
     * 3; onActivityResult matches it and then retries the stored ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate; onStart and onStop register and unregister the three receivers with
     * it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;
    /**
     * The playlist shown in the list. It is null until it is built from resources or delivered by
     * the playlist manager, and it can be swapped for the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no-track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Passed to AppDefaults.getAppName for the fallback share text. -1 means not yet set.
     */
    int pendingTrackIndex = -1;
    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
     * permission answer; -1 in both means nothing is pending. They are set before any dialog or
     * permission request and cleared once the request is answered, declined or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed in onStart from the podcast preferences.
     */
    private PlayerType playerPreferenceType = PlayerType.STREAM;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when none. It is consumed and
     * reset by whichever of refreshPlaylistView and onServiceConnected first finds both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True once the cache-service bind call succeeded or the connection came up; it stops onStart
     * from binding twice and tells onStop to unbind.
     */
    private boolean audioCacheBound;
    private CacheRequest audioCacheServiceConnectionHolder;
    /**
     * Null until the playback binding connects and again after onDestroy; most actions check it
     * before sending intents to the service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * When true, track 0 is played once the playlist and service are both present and no auto-play
     * row is pending; it is cleared after that check.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfiguration;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Uri that isNewBadHtml compares against: a live stream whose uri equals it skips the
     * stream-info fetch and shows empty info. It is saved and restored under the LastBad7Html key.
     * Being volatile, every thread reads the latest value written.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It gates the
     * reload in onRestart and the save in onStop, and is kept across recreation.
     */
    private boolean playlistIsExpandable;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the shown toast instead
     * of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarColors replaces them from the theme or the toolbar swatch.
     * playColor tints the main controls and the active mode indicators; indicatorColor tints the
     * inactive indicators.
     */
    private int playColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBindPending marks a bindService call not yet undone by onStop; it is not cleared on
     * connect, so together they stop onStart from binding again and tell onStop to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set up in onCreate. Many methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the busy indicator; null before the
     * options menu is built or when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the busy indicator made before the options menu existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Gate the context-menu entries and the toolbar share action. The context-menu flags are
     * checked both when the menu is built and when an entry is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * State of the track-info dialog. showingTrackInfo, the scroll offset and the trackInfo
     * strings go into the saved bundle so onPrepareDialog can refill a restored dialog.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved with the instance state, and a restored value makes
     * onCreate treat the info dialog as showing.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, if any; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Created with the activity on the main thread, so runnables posted through it run on the UI
     * thread; showTrackInfo and the fetch fallbacks use it to leave the fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for one item. A title with artist, album or year gives, for example, title
     * "Song", artist "A" and year "1999" -> "Song (A, 1999)"; album "B" without artist -> "Song
     * (B)". A remote item gets its uri appended after a space. With no title the uri alone is
     * used. Non-empty text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String t = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {

                    t = title + " (";

                    // Artist leads when present, and album and year follow it with commas; without
                    // an artist the album leads, and the year alone is used when neither exists.
                    if (hasArtist) {
                        t += artist;

                        if (hasAlbum) {
                            t += ", " + album;
                        }

                        if (hasYear) {
                            t += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            t += album;

                            if (hasYear) {
                                t += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            t += year;
                        }
                    }

                    t += ")";
                }
                else {
                    t = title;
                }

                // Remote items carry their uri after the text, so the shared message includes
                // where the track is played from.
                if (item.isRemote()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
            }
            else {
                // Without a title the uri is used as is, and not appended to itself for remote
                // items; an item with neither leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    t = item.uri;
                }
            }
        }

        // Empty text is returned unwrapped, so callers can test for length 0 and supply the
        // app-name fallback.
        return t.length() > 0 ? getString(R.string.listening_to, t) : "";
    }

    /**
     * Connection for the playback service, bound in onStart and in playTrackAt; onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder, redraws the player area, then either hands our
            // playlist to a service without one or adopts the service's instance of the same
            // playlist, and finally consumes a pending auto-play or start request.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // This redraw compares against the service's playlist as it is before the hand-over
            // below.
            refreshPlaybackUi();

            // A paused track of this playlist makes the elapsed time blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioItemPlaylist = audioService.getPlaylist();
                // The service's playlist is replaced here with startIndex 0 and auto-resume
                // off, the same reset that playTrackAt and the play button apply.
                if (audioItemPlaylist == null || audioItemPlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(audioItemPlaylist)) {
                    // Adopt the service's instance of the same playlist
                    playlist = audioItemPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioItemPlaylist);
                    }
                }
                // An auto-play row from the intent wins over startPlaybackPending. It only starts
                // playback when the service is stopped or paused on another playlist, so a track
                // already playing is not interrupted; both flags are cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it points the service at the shared cache file
     * and asks it to merge and delete Audio540245_cache.dat.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            audioCacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio540245_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect only the holder is cleared; audioCacheService and audioCacheBound keep
            // their values, so onStop still unbinds.
            audioCacheServiceConnectionHolder = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the time and the next one shows it again.
        private boolean visible = false;

        @Override
        public final void run() {
            // Ticks before the time view is found do nothing and do not flip the phase.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: copies the position into the seek bar and
     * elapsed-time label, and reposts itself only while isPlaying holds, so the loop ends by
     * itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int progress = audioService.getPosition();
            // A position of -1 shows 0:00; the seek bar clamps the -1 progress to its minimum of
            // 0.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // postDelayed on the seek bar runs the next poll on the UI thread about 1000 ms
                // later.
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The request is recorded first so a permission callback can resume it. Without storage
        // permission it either explains in a confirm dialog, when the system says a rationale
        // should be shown, or asks at once, using the ringtone type as the permission request
        // code. With permission granted it calls setAsRingtone and clears the pending pair.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener; any answer other than OK drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, so
                                // onRequestPermissionsResult maps 1, 2 or 3 back to the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio540245.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onOkClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps 1, 2 and 3 to ringtone, notification and alarm; any other code sets nothing but
            // still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; callers pass 86400000 (one day) or 0. The outcome arrives later as a broadcast
     * handled by PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to a full expansion.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.action.LOAD", null, this, Audio540245_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540245_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the track-info fields. For a stream with metadata the song title goes under the item
     * title after a blank line, and the status, listener and bitrate lines form the shoutcast
     * section. Artist, album and year are reset to empty, so onPrepareDialog hides those sections.
     */
    private void buildTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity, so only that exact instance counts as no
        // metadata.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + eol + eol + streamInfo.getSongTitle() : item.title;
            // A non-zero status reads as online, zero as offline.
            shoutcast = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) + eol +
                    getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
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
        gettingTrackItem = null;
    }

    /** New track info opens at the top of the dialog. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with the fetch result. The task and item are cleared at once, then on the UI thread
     * the progress dialog is removed and the info dialog is shown with its scroll reset to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Whatever happens we're no longer getting info.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the activity no longer keeps
                    // or restores it.
                    removeDialog(DIALOG_GETTING_INFO_ID);
                    buildTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with playColor while shuffling and with indicatorColor otherwise; a
     * missing button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, saves it under
     * PLAYLIST_MODE and shows the toast when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // After our playlist is shuffled, the service's is shuffled only when its order now
        // differs from ours (or we have none); when both are one instance, hasSameOrder holds and
        // the list is not shuffled a second time.
        Playlist modePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (modePlaylist != null) {
            modePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !modePlaylist.hasSameOrder(playlist))) {
                modePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preferences to disk before returning, on the calling thread.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted with
     * playColor while repeating and with indicatorColor when off; a missing view ends the call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicatorView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, updates the icon and saves
     * it under REPEAT_MODE, which getRepeatMode reads before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog with back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when isPlaying is true and the
     * service is on this playlist, so playback of another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean download = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (download) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (download) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String badHtmlUri) {
        return badHtmlUri != null && !badHtmlUri.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. It stores the request, and on OK opens the
     * system write-settings screen for this package; onActivityResult resumes from the stored
     * pair. Cancel or back clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onOkClickListener, onCancelListener);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist yet,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceItemPlaylist = audioService.getPlaylist();
            if (serviceItemPlaylist != null) {
                Playlist.prepare();
                if (serviceItemPlaylist != newPlaylist) {
                    // A service on a different playlist is left untouched; only an equivalent
                    // playlist has its position carried over.
                    if (!serviceItemPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service list's own index when it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first by equality
                    // and then by uri; for example an item found at row 5 gives 5, and one found
                    // by neither gives -1.
                    int currentTrackIndex = serviceItemPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceItemPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's current playback state before it replaces
                // the service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast field.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means none is known: the toolbar theme's primary colour is used, and if
     * the theme attribute is unset playColor keeps its previous value. indicatorColor starts as
     * playColor and becomes the theme's secondary colour when the theme resolves. Both colours are
     * then applied to the controls present in the layout.
     */
    protected void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                this.playColor = swatchColor;
            }
        }
        else {
            this.playColor = swatchColor;
        }

        this.indicatorColor = this.playColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), this.playColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTimeView = (TextView) findViewById(R.id.track_title);
        if (trackTimeView != null) {
            trackTimeView.setTextColor(playColor);
        }

        TextView trackElapsedView = (TextView) findViewById(R.id.time_current);
        if (trackElapsedView != null) {
            trackElapsedView.setTextColor(playColor);
        }

        ImageView backIcon = (ImageView) findViewById(R.id.prev);
        if (backIcon != null) {
            backIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView forwardIcon = (ImageView) findViewById(R.id.next);
        if (forwardIcon != null) {
            forwardIcon.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackRemainingView = (TextView) findViewById(R.id.time_total);
        if (trackRemainingView != null) {
            trackRemainingView.setTextColor(playColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and telephony for the call-ringtone type; the first failure shows a long toast.
     * Otherwise SetRingtoneService does the work with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Call ringtones are refused on devices without telephony; notification and alarm sounds
        // are still allowed.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Looks the view up once and keeps it; onStop does not clear this reference.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service and sends a play
     * intent with the row index. The item is taken from the adapter, so a row the adapter cannot
     * return only moves the index. Without a live binding it also binds and returns, leaving the
     * redraw to onServiceConnected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter audioItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioItemAdapter != null ? audioItemAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Looks the view up once and keeps it until onStop, which does not clear this one either.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a RingtoneManager type for messages; any other value throws IllegalArgumentException,
     * and setAsRingtone receives only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild: an empty playlist with this screen's id, automatic source and the
     * current modes is placed in the manager's static slot, then the EXPAND action receives the
     * four resource arrays and the file name, with saving after expansion on. The busy indicator
     * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540245_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio540245/playlist_33";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio540245_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540245_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540245_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540245_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540245_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540245_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startProgressUpdates();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, scrolls to the saved row,
     * then consumes a pending auto-play row or start request once the service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540245));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Playback only starts when the service is stopped or paused on a different playlist;
        // without a pending start request the method returns without touching the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved preference first, then the playlist, the service and finally OFF. loadSavedRepeatMode
     * returns null only when there is no preferences object; with preferences but no saved key it
     * yields OFF, so the later fallbacks are reached only in the null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the activity's own preferences from getPreferences, a file apart from the audio
     * preferences; row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, with the playlist's
     * player state and current index. Runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Looks the seek bar up when onStop has cleared it, then resets progress and the elapsed time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False when the service or playlist is missing; otherwise isSameAs decides, not identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (Android M) no runtime write-settings check exists, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMag == null || telMag.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the busy indicator.
     */
    private void startProgressUpdates() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // onCreateOptionsMenu() will start it once the menu exists
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
     * restart the indicator.
     */
    private void stopProgressUpdates() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the player area. Without a service on this playlist it disables the seek bar, shows
     * 0:00 twice, the no-track title and the play button, and redraws the list. Otherwise it sets
     * the maximum to the duration, fills the times (0:00 for -1), takes the service's title when
     * ours is unset or no-track, restarts the one-second poll while playing, and installs a seek
     * listener.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh each time, because onStop clears the seek bar reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideStatusText();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // A title other than no-track is kept, so text set by an error or now-playing
            // broadcast is not overwritten here.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int trackDuration = audioService.getDuration();
            if (trackDuration != -1) {
                setTotalTimeText(TimeFormatter.format(trackDuration));
            }
            else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Each redraw installs a new listener, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act; a drag while another playlist plays moves the label but
                // does not seek the service.
                if (fromUser && audioService != null) {
                    // Only seek the service when it is playing this playlist
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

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

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to save it to
     * the playlist file; the PLAYLIST_SAVED reply needs no handling in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.action.SAVE", null, this, Audio540245_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540245_playlist.json");

        Audio540245_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both modes come from getRepeatMode and getShuffleMode, so saved preferences take priority.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blink and leaves the time visible; nothing happens before the time view has been
     * looked up.
     */
    private void hideStatusText() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing at once.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu. The group id encodes the action (1 ringtone, 2 notification,
        // 3 alarm, 4 share, 6 track info) and the item id carries the row, which
        // onContextItemSelected reads back. The ringtone entry also needs telephony; a row whose
        // item is null gets a generic header and no info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Screen title reported as the analytics label.
        return getString(R.string.Audio540245_activity_title);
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
        // Return from the system write-settings screen: if writing is now allowed and a request is
        // stored, it resumes through setRingtoneWithPermission, which may still ask for storage
        // permission; otherwise the stored request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the player buttons by view id; a null view does nothing.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service and resumes at the playlist's current index,
            // or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service while it plays this playlist; otherwise they
            // only move the local current index and redraw the list, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, starting from the saved mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast at each step.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index and the group id picks the action. Groups 1 to 3 check
        // write-settings permission first; groups 11 to 19 handle downloads and playback, several
        // of them starting the cache service with an intent when it is not bound.
        int index = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // Falls back to the app name, looked up with pendingTrackIndex, when
                            // the item has neither title nor uri.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, pendingTrackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                // Get track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only the item is stored here; the fetch itself starts in onPrepareDialog
                        // when the progress dialog is shown.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO_ID);
                    }
                }
                return true;
            // Download then play: builds a play intent for this row and playlist carrying a
            // PendingIntent that reloads the playlist file, wraps it in a PendingIntent and gives
            // that to the cache service to fire after the download. Each PendingIntent gets its
            // own request code from RequestCodes.next(), so they do not replace one another.
            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540245_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio540245_PlaylistManager.createLoadIntent(this, "Audio540245_playlist.json");
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only: the same checks as above, with autoplay off and no play intent.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent audioCacheServiceIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                            audioCacheServiceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                            startService(audioCacheServiceIntent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; auto-resume is turned off first.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    // The playing row is sought to 0 and its cached progress reset; any other row
                    // only has its cached progress reset, which needs the cache service. The list
                    // redraws only when something changed.
                    boolean listUpdated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        listUpdated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        listUpdated = true;
                    }

                    if (listUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent audioCacheServiceIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                            startService(audioCacheServiceIntent);
                        }
                        else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores dialog and status state from the bundle,
        // then obtains the playlist: expandable playlists go through the manager and arrive by
        // broadcast, others are built from resource arrays at once. Binding to the services waits
        // for onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540245_activity_title);

        // The stub takes the music_controls layout; if inflating returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids they have in their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size. The
        // layout must contain R.id.recycler, as the list is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 start value makes each new instance fill this once from AppDefaults.getAppNameId.
        if (pendingTrackIndex == -1) {
            pendingTrackIndex = AppDefaults.getAppNameId(this);
        }

        boolean showingInfo;

        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch saved mid-way counts as showing info, which makes the playlist reload below
            // run at once.
            if (gettingTrackItem != null) {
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        final Intent intent = getIntent();
        // Auto-play is read only on first creation, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No start request survives recreation.
        startPlaybackPending = false;

        // While the manager is already loading, no second request is made; the receiver takes the
        // result, and an expansion in progress brings up the busy indicator.
        if (!Audio540245_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio540245_track_types, R.array.Audio540245_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Reload at once when restoring a dialog, otherwise only if older than a day
                loadPlaylistIfStale(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540245/playlist_33";
                Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this, R.array.Audio540245_track_files, R.array.Audio540245_track_titles, R.array.Audio540245_track_descriptions, R.array.Audio540245_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // The expandable flags are recomputed only on first creation; a restored bundle has
            // already supplied them.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio540245_track_types, R.array.Audio540245_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio540245_PlaylistManager.isExpanding(this)) {
                startProgressUpdates();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and OK or
        // cancel clears showingTrackInfo so it is not restored. The progress dialog is
        // indeterminate; cancelling it aborts a running fetch and discards the dialog.
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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
            case DIALOG_GETTING_INFO_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running; otherwise the dialog just
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO_ID);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, shows share as an icon action when enabled, and keeps the refresh
        // item only when needRefreshAction is set, starting a busy indicator that was requested
        // before the menu existed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressUpdates();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference; the binding itself is
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here (result false) go to the base class. The shuffle entries return
        // false after applying the mode, so the base class also receives them.
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Refresh saves the list position, then starts a full expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            // Share prefers the service's now-playing text plus the uri of a remote track; with no
            // service track it uses the playlist's current item; with neither it falls back to the
            // app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, pendingTrackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position whenever the screen leaves the foreground.
        super.onPause();

        saveListPosition();

        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, copies the stored fields into its view and hides the heading,
        // divider and text of each empty section. For the progress dialog, starts the fetch:
        // stream info for live streams not equal to lastBadHtml, asset metadata for packaged
        // tracks, remote metadata otherwise, each reporting to a listener built here.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the no-title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll is restored only when a description is shown, since the
                        // scroll call sits inside that branch.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO_ID) {
            AudioItem item = gettingTrackItem;
            if (item != null) {
                // A live stream whose uri equals lastBadHtml skips the network fetch and opens the
                // dialog with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        Audio540245_StreamInfoListener listener = new Audio540245_StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                gettingTrackItem = item;
                TrackInfoListener listener = new Audio540245_TrackInfoListener(this, item);

                // Packaged tracks are opened from the assets, under the playlist folder when one
                // is set. For example folder "music" and uri "a.mp3" open "music/a.mp3"; with no
                // folder "a.mp3" is opened.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        final String assetUri = item.uri;
                        String itemPath = (playlist != null) ? playlist.folder : null;
                        String filePath = itemPath != null && !"".equals(itemPath) ? itemPath + "/" + assetUri : assetUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is dropped and a fallback
                        // runnable is posted to the UI thread.
                        e.printStackTrace();

                        trackInfoTask = null;
                        gettingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio540245_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch, an error runnable is posted to the UI thread.
            if (handler != null) {
                handler.post(new Audio540245_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries matching the saved modes each time the
        // menu is about to show.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types passed in setRingtoneWithPermission; a grant runs
        // setAsRingtone with the stored row. Other codes go to the base class. The pending pair is
        // cleared for every code, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, coming back refreshes ads and then, by the manager's saved
        // status, re-expands at once for EXPANDED or reloads a file older than a day for SAVED;
        // other statuses do nothing.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio540245_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the pending info item, the dialog flag and scroll, the
        // info strings, the busy-indicator and refresh flags, and the status text. The keys must
        // match those onCreate reads, including LastBad7Html.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view only while the dialog is shown; otherwise
                // the bundle has no TrackInfoScrollY and onCreate uses 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the cache service and the playback service, registers the three local receivers
        // once each, and redraws the player area. Each step is guarded by its flag or by a null
        // receiver, so a repeated onStart does not bind or register twice; onStop undoes each one.
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!audioCacheBound)
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        playerPreferenceType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with a START action intent and player type 0; the
        // connection callback takes over from there.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the
        // playback service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Undoes onStart: unbinds both services, saves an expandable playlist unless the manager
        // is already saving, cancels the cache sync, unregisters the receivers, then stops the
        // busy indicator and the blink.
        super.onStop();
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
        }

        if (playlistIsExpandable && !Audio540245_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds a connected or still pending binding. Views are nulled after this so they are
        // looked up again on the next start.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        trackTitleView = null;
        seekBar = null;
        stopProgressUpdates();
        hideStatusText();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A real swatch colours the music-controls background; the text colour then goes to
        // applyToolbarColors, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED both take the playlist from the
     * manager's static slot, reapply the saved modes, sync it to the service and redraw; LOADED
     * also saves it and refreshes the player area, EXPANDED stops the busy indicator. NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: a service with no playlist or an
                // equivalent one counts as active and is then given the new instance.
                boolean playlistWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // The saved modes replace whatever the delivered playlist carried.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist autoPlaylist = Audio540245_PlaylistManager.getLoadedPlaylist();
                if (autoPlaylist != null) {
                    playlist = autoPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Blinking resumes when the refreshed state shows this playlist paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist autoPlaylist = Audio540245_PlaylistManager.getLoadedPlaylist();
                if (autoPlaylist != null) {
                    playlist = autoPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the indicator even when the slot held no playlist.
                stopProgressUpdates();
            }
            else if (!"com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvino.lguklaprojectoffln.Audio540245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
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
     * Reacts to playback broadcasts, but only while the service is on this playlist. State changes
     * update buttons, title, seek bar and blink and redraw the list; position changes move the
     * seek bar; now-playing text updates the title; an ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        hideStatusText();

                        // The seek bar may be null after onStop, so it is checked before a new
                        // track resets it.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideStatusText();

                        // On stop a real title is blanked, while the no-track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideStatusText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While stopped, new text does not replace a real title, which is blanked
                    // instead; missing or empty text becomes the no-track string.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as doInBackground reads it without a null check.
         */
        Audio540245 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist on a background thread and returns whether any cache entry
            // changed. A complete entry whose file is gone or whose storage is unusable becomes
            // incomplete; a DOWNLOADED entry becomes complete when its file exists and NONE
            // otherwise. With a service, queued downloads restart when downloading is possible,
            // other rows lose PLAYING or STREAMING, and the current track gets STREAMING, PLAYING
            // or PAUSED. Cancelling ends the loop.
            boolean needUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.canUseCache();
                boolean connected = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another playlist AudioItem.empty() is compared instead, and isNowPlaying
                    // is acted on only together with isPlaylistActive.
                    AudioItem nowPlayingItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isNowPlaying = item.matches(nowPlayingItem);

                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.complete) {
                                if (!(storageReady && activity.isCachedFileAvailable(itemUri))) {
                                    activity.audioCacheService.setItemComplete(itemUri, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && activity.isCachedFileAvailable(itemUri)) {
                                    activity.audioCacheService.setItemComplete(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            // cacheState comes from the CacheItem fetched before the updates
                            // above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                // restart queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistActive || !isNowPlaying)) {
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }

                        if (isPlaylistActive && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // A current track that is neither playing nor paused is left as it
                                // is and not counted as a change.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                            }
                            needUpdate = true;
                        }
                    }
                }
                else {
                    // Without a playback service only the completeness check runs; rows with no
                    // change are skipped before needUpdate is set.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.complete) {
                                if (storageReady && activity.isCachedFileAvailable(itemUri)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemComplete(itemUri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && activity.isCachedFileAvailable(itemUri)) {
                                    activity.audioCacheService.setItemComplete(itemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when something changed, the task was not cancelled and the
            // list still exists.
            Boolean needUpdate = (Boolean) result;

            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
