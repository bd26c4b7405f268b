/*
 * Shows one fixed playlist of audio tracks and drives its playback through a bound AudioService,
 * while a bound AudioCacheService tracks per-track downloads and cache state. When the playlist is
 * expandable, the Audio540198_PlaylistManager service loads or expands it. Results come back as
 * local broadcasts to PlaylistManagerReceiver, and the list itself is handed over through that
 * manager's static current playlist. Otherwise onCreate builds the playlist directly from resource
 * arrays. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters. Shuffle and repeat modes live in shared preferences and are pushed into both the
 * local and the service playlist.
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
import android.graphics.Color;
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
 * Acts as the click listener for the player controls and as both listeners of its PlaylistAdapter.
 * Control taps arrive in onClick, row taps in onItemClick, and long presses in
 * onCreateItemContextMenu, with the chosen action landing in onContextItemSelected.
 */
public class Audio540198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate replaces it with AppDefaults.getAppNameId. Both share
     * paths then use it to put the app name in the fallback share text.
     */
    int themeId = -1;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int. It is passed as the saved playlist's
     * maximum age to loadPlaylist from onCreate and onRestart. onCreate passes 0 instead when it
     * is restoring an open track info dialog or a pending info request.
     */
    private static final int LOAD_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);   // 1 day in milliseconds

    /**
     * These ids serve as context menu group ids; the menu item id carries the track index. The
     * first three also double as permission request codes and as the value kept in
     * pendingRequestCode. onRequestPermissionsResult therefore switches on 1, 2 and 3 to pick the
     * sound type.
     */
    private static final int RINGTONE_ITEM_ID = 1;
    private static final int NOTIFICATION_ITEM_ID = 2;
    private static final int ALARM_ITEM_ID = 3;
    private static final int SHARE_ITEM_ID = 4;
    private static final int INFO_ITEM_ID = 6;
    private static final int DOWNLOAD_NOW_ITEM_ID = 11;
    private static final int DOWNLOAD_ITEM_ID = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_ID = 13;
    private static final int PLAY_ITEM_ID = 14;
    private static final int PLAY_NOW_ITEM_ID = 15;
    private static final int PAUSE_ITEM_ID = 16;
    private static final int STOP_ITEM_ID = 17;
    private static final int RESET_ITEM_ID = 18;
    private static final int DELETE_CACHED_ITEM_ID = 19;

    /**
     * Keys for the instance state bundle, written in onSaveInstanceState and read back in
     * onCreate, so a rotation keeps the track info dialog, the pending info request and the
     * refresh spinner state.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Unlike the bundle keys around them, these three go to the activity's own getPreferences
     * file, written by saveListState and read (LIST_INDEX only) by restoreListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String START_REFRESH_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Stored in the shared file from getAppPreferences as enum names, so every screen reading that
     * file sees the same shuffle and repeat choice.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs of showDialog, built in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with R.string.no_track to decide whether to overwrite the title, and it is
     * saved in the bundle.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheSyncTask cacheTask;

    /**
     * Inflated with the info dialog in onCreateDialog, filled in onPrepareDialog, and read for its
     * scroll position in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The running metadata fetch. It is cancelled by the progress dialog's cancel and by
     * onDestroy, and cleared once showTrackInfo or the IOException path takes the result.
     */
    TrackInfoTask metadataTask;
    /**
     * Content of the track info dialog. onSaveInstanceState keeps these fields and onCreate
     * restores them, so a recreated dialog shows the same text and scroll offset without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context menu choice until the
     * result is shown. It is saved as a Parcelable so onCreate can tell that a fetch was under
     * way.
     */
    AudioItem pendingItem;
    /**
     * Compared with an item's uri by isNewStatus to decide whether a live stream's info should be
     * fetched; saved and restored with the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be up. The dialog's OK and cancel clear it, and it
     * gates both the filling in onPrepareDialog and the scroll save in onSaveInstanceState.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resources.
     * It decides saving in onStop, reloading in onRestart and, through needRefreshAction, the
     * refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * A start request carried until both the playlist and the service exist. autoPlayTrack comes
     * from the launch intent; autoPlayPending asks for track 0 instead. onServiceConnected and
     * refreshPlaylistAdapter each consume them, so whichever runs last with both present acts.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private boolean retaining;

    /**
     * Null until onCreateOptionsMenu finds the refresh item. showRefreshSpinner then sets
     * startProgressWhenReady instead, and menu creation starts the spinner later.
     */
    private MenuItem refreshMenuItem;
    private int rotation = -1;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The screen's own playlist. After onServiceConnected or applySelectedPlaylist it may be the
     * very object the service plays, so index and mode changes made here then reach the service
     * too.
     */
    private Playlist playlist;
    private CacheRequest activeTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Which sound type (1 to 3) and track are waiting on a permission grant or the write settings
     * screen; -1 in both means nothing is pending. They are cleared on every denial, cancel and
     * completion path.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat toggles replaces the
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Placeholder tints, replaced by applyToolbarColors in onCreate and again when the toolbar
     * swatch is ready. primaryColor tints the main controls and accentColor the shuffle and repeat
     * indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStop unbinds when either is set, so a bind that has not
     * connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries. The handlers in onContextItemSelected check them
     * again, so a disabled action is ignored even if its item id arrives.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private AudioService audioService;

    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted from the info task
     * listeners run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs on the main thread once AudioService is bound. It adopts the service, redraws the
     * player, reconciles the two playlists, and finally carries out any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Called when the connection with the service is established
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            // Redrawing first lets the seek bar, times and buttons reflect the service's state
            // before the playlist reconciliation below.
            updatePlaybackUi();
            if (audioService != null) {
                // A service that is already paused on this playlist gets the blinking time
                // display, as the Paused broadcast would have given it.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If the service holds a non-empty playlist that isSameAs ours, its object replaces
            // ours, so both share one cursor and mode. If it holds nothing or an empty list, ours
            // is handed over. A different non-empty playlist is left alone, so playback started
            // from another screen continues.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio540198.this.playlist.isSameAs(playlist)) {
                        Audio540198.this.playlist = playlist;
                        // Each hand-over here resets startIndex to 0 and turns auto-resume off, as
                        // every other setPlaylist call in this class does.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(Audio540198.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // The request is cleared whether or not a track was started, so a launch extra is
                // acted on at most once and a running playback is not restarted by it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // getShuffleMode and getRepeatMode read the saved preference first, so the indicators
            // show the stored choice rather than whatever the service held.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Received when the service process has crashed, and no longer has its connection to the service
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Adopts the cache service once it is bound. The rest of the class reads audioCacheService and
     * falls back to startService intents while it is null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the service at the shared cache file, then asks it to merge in and delete the
            // file named after this screen.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio540198_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Received when the service process has crashed, and no longer has its connection to the service
            // When the cache service's process dies, the active request is dropped along with the
            // connection.
            activeTask = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible to show a paused track.
     * It is started on Paused and stopped by stopBlinking, which leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the text for sharing a track. With a title, the artist, album and year follow in
     * brackets in that order, and empty ones are skipped. For example, title "Song", artist "Band"
     * and year "1999" give "Song (Band, 1999)", while an album alone gives "Song (Album)". A
     * remote item also gets its URI after a space. Without a title only the URI is used, and a
     * null item gives an empty description. The result passes through R.string.listening_to
     * unless the description is empty, which gives "".
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += (", " + album);
                        }
                        if (hasYear) {
                            description += (", " + year);
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }
                if (audioItem.isRemote()) {
                    description += (description.length() > 0) ? " " : "";
                    description += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores the request before anything else, so the dialog callbacks and
     * onRequestPermissionsResult know which sound type and track to act on. With the permission
     * granted, the sound is set at once and the request cleared. Otherwise the system request uses
     * the type as its request code, after a rationale dialog if one is due. Example: notification
     * on track 4 gives requestPermissions(..., 2), then onRequestPermissionsResult(2) calls
     * setAsSound(4, TYPE_NOTIFICATION).
     */
    private void applyWithStoragePermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the type stored above, so this is
                                // the same request code as the direct path below.
                                ActivityCompat.requestPermissions(Audio540198.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Types other than the three sound ids fall through untouched, but the pending request
            // is cleared either way.
            switch (type) {
                case RINGTONE_ITEM_ID:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ITEM_ID:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ITEM_ID:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file for this screen, giving it
     * the maximum age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.action.LOAD", null, this, Audio540198_PlaylistManager.class);
        loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540198_" + PLAYLIST_FILENAME);
        loadIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { metadataTask = null; }
    void clearPendingInfoItem() { pendingItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * The result step of a metadata fetch. The task and pending item are cleared on the caller's
     * thread at once. The dialog work is posted to the main thread, where the progress dialog is
     * removed and the info dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcastInfo = "";
                    // Compared by identity with StreamInfo.empty(), so only that exact object
                    // counts as no stream data. With data, a non-empty song title is added below
                    // the item title after a blank line. Five lines follow: online or offline
                    // status, listeners, peak, maximum and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ?
                                audioItem.title + newline + newline + streamInfo.getSongTitle() :
                                audioItem.title;
                        shoutcastInfo =  "" +
                                getString((streamInfo.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so a previously shown track's values are
                    // hidden, since onPrepareDialog hides any empty section.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it when turning shuffle on, then on the
     * service's playlist. The service's list is shuffled too unless isEqualTo reports it equal to
     * the local one just shuffled. The mode is committed to preferences synchronously. Menu
     * choices pass null text and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !otherPlaylist.isEqualTo(playlist) : true)) {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent tint, and SHUFFLE keeps the current drawable
     * and uses the primary tint. Any other value falls back to the icon with the accent tint and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service before the local playlist, so both agree even when they are
     * different objects. The mode is then committed to preferences and shown on the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the accent tint, ONE_TRACK the repeat-one icon in primary, and
     * ALL_TRACKS the repeat icon in primary; the last setColorFilter decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener receives both buttons, so callers switch on whichButton. Dismissing by back or
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener dismissListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Audio540198.this)
                .setMessage(prompt)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(dismissListener)
                .create();
        dialog.show();
    }

    /**
     * Returns true only for a non-null status that differs from lastBadHtml. Example: with
     * lastBadHtml null, any non-null uri is new. onPrepareDialog fetches live stream info only
     * when this is true, and otherwise shows the dialog with empty stream data.
     */
    private boolean isNewStatus(String lastStatus) {
        boolean newStatus = false;
        if (lastStatus != null) {
            newStatus = !lastStatus.equals(Audio540198.this.lastBadHtml);
        }
        return newStatus;
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise checks that
     * the file at the service's path for that name exists.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The pause button shows only when playback is running and the service's playlist is this
     * screen's; in every other case the play button shows. The buttons are looked up once and
     * cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean valid = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (valid) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (valid) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the user first, then opens the system screen for this package's write settings
     * permission. The outcome is not returned here: onActivityResult re-checks canWriteSettings
     * and continues with the stored type and track. Refusing or cancelling drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        startActivityForResult(intent, REQ_SET_SYSTEM_SETTING);
                        // canWriteSettings() check is done in onActivityResult()
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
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

    private void setTotalTimeText(String elapsed) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(elapsed);
        }
    }

    /**
     * Color.WHITE stands for no usable swatch. The primary tint then comes from the toolbar theme,
     * and stays unchanged if that theme attribute is missing. Any other color becomes the primary
     * tint directly. The accent is the theme's secondary color with the primary as fallback. Play,
     * pause, previous and next, the title and both times get the primary, and the shuffle and
     * repeat indicators the accent.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == Color.WHITE) {
            int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attributeId));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        accentColor = primaryColor;
        int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attributeId), primaryColor);
        }

        for (int id : new int[] {
                R.id.play,
                R.id.pause
        }) {
            ImageView imageView = (ImageView) findViewById(id);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[] {
                R.id.track_title,
                R.id.time_current,
        }) {
            TextView textView = (TextView)findViewById(id);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
        }
        for (int id : new int[] {
                R.id.prev,
                R.id.next
        }) {
            ImageView imageView = (ImageView) findViewById(id);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[] {
                R.id.indicator_shuffle,
                R.id.indicator_repeat,
        }) {
            ImageView imageView = (ImageView)findViewById(id);
            if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        for (int id : new int[] {
                R.id.time_total,
        }) {
            TextView textView = (TextView)findViewById(id);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
        }
    }

    /**
     * Before SetRingtoneService gets the item, its folder and the sound type, the request must
     * pass five checks in order. Storage must be mounted, a playlist loaded, the index valid, the
     * track not a live stream, and a ringtone request needs telephony. Each failure shows a long
     * toast instead. The service reports back through the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // A device reported as having no phone cannot take a ringtone, but
                        // notification and alarm sounds are still allowed.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this field, so it survives a
     * restart of the screen.
     */
    private void setCurrentTimeText(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    /**
     * Moves the local cursor first, then plays through the service. The item comes from the
     * adapter, so nothing is sent while the adapter is missing or has no item there, or while no
     * service object is known. startService keeps the service running beyond the binding, and the
     * intent carries the track index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes updatePlaybackUi's first condition true, so
                // the title is taken from the service's now-playing text again.
                trackTitleView = null;
                if (!serviceBound) {
                    // A service object without a live binding binds again; onServiceConnected will
                    // then redraw, so updatePlaybackUi is only called directly when already bound.
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text before touching the view, so statusText is kept and saved even while the
     * title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other type throws
     * IllegalArgumentException, and callers only pass the three sound types.
     */
    private String getSoundTypeName(int type) {
        int typeId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeId);
    }

    /**
     * Hands the manager an empty playlist carrying this screen's id, current modes and owner class
     * through its static current playlist. It then asks the manager to build the tracks from the
     * four resource arrays and save the result. The answer arrives as PLAYLIST_EXPANDED, or ERROR
     * with ERROR_EXPANDING, and both hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540198_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist onCreate builds from resources.
        builder.id = "Audio540198/playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio540198_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540198_track_files);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540198_track_titles);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540198_track_descriptions);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540198_track_types);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540198_" + PLAYLIST_FILENAME);
        expandIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Builds the adapter on the first call, with this activity as all three listeners; later calls
     * only swap its playlist. The saved scroll position is reapplied each time. Auto-play runs
     * only once both playlist and service exist; otherwise the request waits for
     * onServiceConnected. It fires only when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540198);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    // Returning here leaves autoPlayPending untouched, which is already false in
                    // this branch.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Receives the playlist manager's results on the main thread through the local broadcast
     * manager, and takes each new playlist from Audio540198_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // held nothing or the old list. Only then is the new one passed to the service
                // below.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio540198_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes from preferences override whatever the loaded file held, so a
                    // toggle made while the file was stale still applies.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applySelectedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back right away, now carrying the current shuffle and
                    // repeat modes.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, or one older than the maximum age, falls back to
                // rebuilding the list from resources.
                expandPlaylist();
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the save, since expandPlaylist asked the manager to
                // save after expanding. The spinner is hidden even if no playlist came back.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio540198_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applySelectedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Extract the status from the event
                String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs action, since that error
                    // ends the spinner that expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service holds a
     * different object that is not isSameAs the new one, the method returns and leaves the service
     * alone. Otherwise the old index is kept when its item still is the service's current item.
     * Failing that, the item is looked up by identity and then by uri. Example: old index -1,
     * current item found at 5, new index 5.
     */
    private void applySelectedPlaylist(Playlist selectedPlaylist) {
        if (audioService != null && selectedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Unless the service already holds selectedPlaylist itself, its index is carried
                // over.
                if (currentPlaylist != selectedPlaylist) {
                    if (!currentPlaylist.isSameAs(selectedPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = selectedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = selectedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (selectedPlaylist.isValidIndex(currentIndex)) {
                        selectedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Preserve playback state
                selectedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(selectedPlaylist);
            audioService.startIndex = 0;
        }

    }

    /**
     * The private shared file that holds shuffle and repeat modes under PLAYLIST_MODE_KEY and
     * REPEAT_MODE_KEY.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; it is null only when no preferences object is available, and a
     * missing key yields OFF. Only then does the local playlist, then the service, then OFF
     * decide.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode: preference (missing key gives SEQUENTIAL), then local playlist,
     * then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String repeatModeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String orderName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(orderName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible. Also stores the
     * playlist's play state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard for most playback UI updates: true only with a known service whose playlist
     * isSameAs this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Below Android M apps need no separate grant to change system settings, so this is then
     * always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the refresh item known, expanding its action view shows the progress. Without it, the
     * flag makes onCreateOptionsMenu start the spinner once the menu exists.
     */
    private void showRefreshSpinner() {
        final MenuItem item = refreshMenuItem;
        boolean waitOnItem = false;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        }
        else {
            waitOnItem = true;
        }
        startProgressWhenReady = waitOnItem;
    }

    /**
     * Clearing the flag also stops a not-yet-created menu from starting a spinner later.
     */
    private void hideRefreshSpinner() {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on every call, since onStop clears it. When this playlist is playing,
     * it sets the bar's range to the track duration and fills position and duration text, using
     * 0:00 for -1. The title is replaced only while unset or showing no_track. While playing,
     * progressRunnable is scheduled to run one second later.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String formattedTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);
                    duration = audioService.getDuration();
                    formattedTime = (duration != -1) ?
                            TimeFormatter.format(duration) :
                            "0:00";
                    setTotalTimeText(formattedTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still plays this playlist; the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The disconnected state: everything zeroed, no_track shown, blinking stopped and
                // the rows redrawn so none stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Ensure any playing track is updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the save
     * request is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.action.SAVE", null, this, Audio540198_PlaylistManager.class);
        saveIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540198_" + PLAYLIST_FILENAME);
        Audio540198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Does nothing until the current time view has been looked up. Restoring VISIBLE keeps a
     * stopped blink from leaving the time hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the service's local broadcasts to the player area, but only while the service plays
     * this screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                    intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop clears the title to "" unless it already reads no_track.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // While the track is preparing the pause button shows, so playback can
                            // be paused before it starts.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Ensure any playing track is updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                    // Updates only when the seek bar is known, which it is after updatePlaybackUi
                    // and until onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. When the service is stopped, the title reads
                    // "" unless the screen already shows no_track or nothing. Example: stopped
                    // while showing "Song" turns the title blank.
                    if ((statusText == null) || (statusText.length() == 0)) {
                        statusText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio540198.this.statusText == null) || (Audio540198.this.statusText.equals(getString(R.string.no_track)))) {
                            // No change from stopped state
                        }
                        else {
                            statusText = "";
                        }
                    }
                    setTrackTitle(statusText);
                }
                else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with the error message; a broadcast
                    // without one leaves the title alone.
                    String errorMessage = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
            }
            else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Toolbar interface

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540198_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // List interface
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action in its group id and the track index in its item id, which
     * onContextItemSelected splits again. An invalid index gives an empty menu. The info entry
     * appears only for a real item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(INFO_ITEM_ID, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                contextMenu.add(RINGTONE_ITEM_ID, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(NOTIFICATION_ITEM_ID, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(ALARM_ITEM_ID, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(SHARE_ITEM_ID, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // parent class overrides
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // menu overrides
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context menu items carry the action in the group id and the track index in the item id
        // (see onCreateItemContextMenu), so itemId here is a playlist index. An item id of -1 goes to
        // super.
        int itemId = menuItem.getItemId();
        Intent intent = null;
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case INFO_ITEM_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The fetch itself starts in onPrepareDialog, which reads pendingItem
                            // when the progress dialog is shown.
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case RINGTONE_ITEM_ID:
                    if (showRingtoneOption) {
                        // The write settings grant is needed first. Its screen returns to
                        // onActivityResult, which then goes on to the storage permission step.
                        if (canWriteSettings()) {
                            applyWithStoragePermission(RINGTONE_ITEM_ID, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_ITEM_ID, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_ITEM_ID:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(NOTIFICATION_ITEM_ID, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_ITEM_ID, itemId);
                        }
                    }
                    break;
                case ALARM_ITEM_ID:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(ALARM_ITEM_ID, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_ITEM_ID, itemId);
                        }
                    }
                    break;
                case SHARE_ITEM_ID:
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // describeItem returns "" when the item has neither title nor uri;
                                // the app name then fills the share text.
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case DELETE_CACHED_ITEM_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            // Uses the bound cache service directly, or falls back to a DELETE
                            // intent that starts the service when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioUri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioUri);
                                startService(deleteIntent);
                            }
                        }
                    }
                } break;
                case RESET_ITEM_ID: {
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        // For the track the service is on, playback jumps to 0 and its saved
                        // progress is reset. For any other track only the saved progress is reset,
                        // which needs the bound cache service. The list redraws only if something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                case PAUSE_ITEM_ID: {
                    // Pause and stop reach the service only for the current track of this
                    // playlist; other rows are ignored.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case STOP_ITEM_ID: {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case PLAY_NOW_ITEM_ID:
                case PLAY_ITEM_ID: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;
                case CANCEL_DOWNLOAD_ITEM_ID: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            audioCacheService.cancelDownload(audioUri);
                        }
                    }
                } break;
                case DOWNLOAD_NOW_ITEM_ID: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Two PendingIntents are built here, each with its own request
                                // code from RequestCodes.next(). With flags 0, an equal Intent
                                // under an already used request code returns the existing
                                // PendingIntent with its old extras. Fresh codes keep this track's
                                // index and title from being swapped for an earlier download's.
                                int requestCode = RequestCodes.next();
                                // A local copy, so the null check and playlist id below refer to
                                // the same object.
                                Playlist playlist = this.playlist;
                                String audioTitle = audioItem.title;
                                // When the download finishes, this intent starts playback of this
                                // track in AudioService. It carries the playlist id, the manager's
                                // action prefix, the title when there is one, and a PendingIntent
                                // that reloads this screen's saved playlist file.
                                Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio540198_PlaylistManager.getActionPrefix());
                                if ((audioTitle != null) && !audioTitle.isEmpty()) {
                                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", audioTitle);
                                }
                                Intent loadIntent = Audio540198_PlaylistManager.createLoadIntent(this, "Audio540198_" + PLAYLIST_FILENAME);
                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                                PendingIntent openPlayerPendingIntent = PendingIntent.getService(this,
                                        requestCode,
                                        playIntent,
                                        0);
                                // The cache service is asked to download with auto-play and this
                                // PendingIntent. When unbound, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY true.
                                if (openPlayerPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(audioItem.uri, false, true, openPlayerPendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", openPlayerPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                } break;
                case DOWNLOAD_ITEM_ID: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A plain download without auto-play, through the bound service or
                                // an intent when unbound.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                } break;
                default:
                    // Unknown groups go to the base class; every handled group returns true even
                    // when its conditions stopped it from acting.
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Checks the submenu entries matching the current modes, so the radio state follows changes
     * made from the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean eventHandled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, since the expanded list is rebuilt and
                // refreshPlaylistAdapter restores that position.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            // The shuffle entries leave eventHandled false, so the base class also receives them.
            // The repeat entries count as handled only with a playlist loaded.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;
            case R.id.share:
                String content = "";
                // Any track the service holds is shared, even from another playlist, as its
                // now-playing text plus the uri for remote items. Otherwise this playlist's
                // current item goes through describeItem, and failing both, the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    content = describeItem(currentTrack);
                }
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppDefaults.getAppName(this,
                            themeId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                startActivity(intent);
                eventHandled = true;
                break;
        }
        return eventHandled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * A white primary is treated as no swatch and leaves the controls background alone. The
     * secondary color becomes the control tint through applyToolbarColors, where white again means
     * theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != Color.WHITE) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondary);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent playIntent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before play starts, and the track is the
                    // local cursor, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                            (playlist != null) ?
                                    playlist.getCurrentIndex() :
                                    0);
                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to it. Otherwise
                // only the local cursor moves and the list redraws, without starting playback.
                if (isPlayingThisPlaylist()) {
                    playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio540198.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio540198.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the write settings screen: with the grant, the stored request continues to
            // the storage permission step; without it, the request is dropped.
            case REQ_SET_SYSTEM_SETTING:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types passed by applyWithStoragePermission. A grant sets
     * the stored track, a denial does nothing, and the pending request is cleared in all cases,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_ITEM_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_ITEM_ID: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_ITEM_ID: {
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Setup runs in this order: views and listeners, the list, restored state, the auto-play
     * request, then the playlist. That last step is an immediate build from resources, or a
     * request to the manager whose answer arrives after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, since onStart registers and onStop unregisters the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Handle custom title
        setToolbarTitle(R.string.Audio540198_activity_title);

        // inflate info panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout; onToolbarSwatchReady
            // finds the controls by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        for (int id : new int[]{
                R.id.prev,
                R.id.next,
        }) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
        View view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Set handler for list items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppDefaults.getAppNameId(this);
        }

        boolean showPlayerState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            // A restored pendingItem means an info fetch was cut off by recreation; it makes the
            // playlist load below use a maximum age of 0.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                showPlayerState = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_REFRESH_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
        }

        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch, so a rotation does not start the requested track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio540198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio540198_track_types,
                    R.array.Audio540198_track_files);
            if (playlistExpandable) {
                // Use saved playlist if recent
                // Otherwise, expand list
                needRefreshAction = true;
                // Uses the one-day age normally, and 0 when a track info dialog or pending info
                // request is being restored.
                loadPlaylist((!showingTrackInfo && !showPlayerState) ? LOAD_MAX_AGE_MILLISECS : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540198/playlist_19";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio540198_track_files,
                        R.array.Audio540198_track_titles,
                        R.array.Audio540198_track_descriptions,
                        R.array.Audio540198_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Both flags are set together only on a fresh start; a recreated screen keeps the
                // values restored from the bundle.
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio540198_track_types,
                                R.array.Audio540198_track_files);
            }
            if (Audio540198_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Color.WHITE makes applyToolbarColors take the tints from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Builds each managed dialog once. The info dialog wraps a freshly inflated trackInfoView, and
     * its OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog, so the next showDialog
                // builds a new one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Runs on every showDialog. For the info dialog it fills the title, or "no title", and shows
     * each of artist, album, year, stream and description with its heading and divider only when
     * the text is non-empty. For the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; scrolling before the
                                // description is laid out would have no room to move.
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams fetch stream info only when isNewStatus allows it, and
                    // otherwise show the dialog at once with empty stream data. Assets read their
                    // tags from an asset file descriptor, and anything else is fetched from its
                    // uri.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewStatus(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio540198_StreamInfoListener(this, audioItem));
                            metadataTask = streamTask;
                            streamTask.execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoListener listener = new Audio540198_TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "tracks" and file "a.mp3" give "tracks/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String assetPath = ((audioFolder != null) && !"".equals(audioFolder)) ?
                                        audioFolder + "/" + fileName :
                                        fileName;
                                assetTask.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // When the asset cannot be opened, the fallback is posted to
                                    // the handler instead of running here, while the progress
                                    // dialog is still being prepared.
                                    handler.post(new Audio540198_TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // Removal and the message are posted rather than done here, because the dialog
                    // is still in the middle of being shown.
                    if (handler != null) {
                        handler.post(new Audio540198_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }

    }

    /**
     * Pins the share item as an action with its icon, or removes it when share is off. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean prepared = super.onCreateOptionsMenu(menuInflater, menu, false);
        return prepared;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);
    }

    /**
     * Cancels any running fetch and drops the service reference, so late callbacks find no task or
     * service to use.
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
     * Saves the list position each time the screen is left, so refreshPlaylistAdapter can restore
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed here: an expanded status expands again, and a saved
     * one reloads if newer than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio540198_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows; other fields
     * are always written, null values included.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_REFRESH_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, then cancels
     * the cache sync and releases both bindings and all three receivers. The cached title view and
     * seek bar are cleared so they are found again after a restart, which also ends the
     * progressRunnable loop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio540198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
        stopBlinking();
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // The bind starts AudioService if needed. onServiceConnected then adopts it, and
        // bindRequested keeps a second bind from being issued before it connects.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only if onStop has not left one in place, which avoids
        // double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the player area from whatever service object is known now; onServiceConnected
        // redraws once the binding is live.
        updatePlaybackUi();
    }

    /**
     * Refreshes the seek bar and current time from the service and reschedules itself one second
     * later while playing. The loop ends when playback stops, the service is dropped, or onStop
     * clears the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String elapsed = TimeFormatter.format(position);
                    setCurrentTimeText(elapsed);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Brings the cache state of each playlist item in line with the files and the player
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio540198 owner;

        /**
         * Walks the playlist off the main thread and stops early when cancelled. A complete item
         * whose file is gone is marked incomplete. A downloaded item is marked complete if its
         * file exists, and otherwise reset to NONE. With the service known, queued items download
         * when the network allows. A playing or streaming item that is not current becomes
         * STOPPED, and the current one gets the service's state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                boolean storageAvailable = NetworkState.canUseCache();
                boolean networkAvailable = NetworkState.canDownload();
                if (owner.audioService != null) {
                    boolean playingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is matched against,
                    // and the playingThis check below keeps every item from being treated as
                    // current.
                    AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && owner.isCachedFileExisting(uri))) {
                                        owner.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFileExisting(uri)) {
                                        owner.audioCacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused is left
                                    // as the cache service has it.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable && owner.isCachedFileExisting(uri)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemComplete(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFileExisting(uri)) {
                                        owner.audioCacheService.setItemComplete(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the sync finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request code for the write settings screen, checked in onActivityResult.
     */
    private static final int REQ_SET_SYSTEM_SETTING = 50;
    /**
     * Prefixed with "Audio540198_" for load, expand, save and the download's reload intent, so all
     * four use the same file.
     */
    private static final String PLAYLIST_FILENAME = "playlist.json";

}
