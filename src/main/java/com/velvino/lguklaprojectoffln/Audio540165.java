/*
 * Shows a fixed audio playlist as a list and drives its playback through a bound AudioService,
 * while a bound AudioCacheService handles downloads and cached files. onStart binds both services
 * and registers three local broadcast receivers, and onStop unbinds and unregisters them, so
 * bindings and receivers exist only between those two calls. Loading and expanding the playlist
 * happen in Audio540165_PlaylistManager, which answers with broadcasts; PlaylistManagerReceiver
 * turns those into a new playlist, pushes it to the service and redraws the list. Shuffle and
 * repeat modes are kept in shared player preferences and resolved with the saved value first.
 * Track info dialogs are filled by background info tasks, and ringtone requests pass
 * write-settings and storage permission checks before SetRingtoneService starts.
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
 * Implements the adapter's click and context-menu listener interfaces so the PlaylistAdapter built
 * in refreshList reports row taps and long presses back here. View.OnClickListener receives the
 * player buttons that onCreate wires up.
 */
public class Audio540165 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Id given to every playlist built by this screen: the one built from resources in onCreate
     * and the one handed to the playlist manager in expandPlaylist.
     */
    private static final String PlaylistKey = "Audio540165/playlist_5";

    /**
     * Cache file the cache service is switched to once it is bound; the connection then passes the
     * per-screen file name to requestMergeAndDelete.
     */
    private static final String AudioCacheFileName = "audio_cache.dat";

    /**
     * Keys in this activity's own getPreferences store, all written by saveListScroll. Only
     * ListIndexKey is read back, by restoreListScroll.
     */
    private static final String ListIndexKey = "listIndex";
    private static final String PlayerStateKey = "playerState";
    private static final String CurrentTrackKey = "currentTrack";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads, so that after recreation the
     * track info dialog text, the status line and the refresh-menu flags come back as they were.
     */
    static private final String ShowingTrackInfoKey = "ShowingTrackInfo";
    static private final String GettingTrackInfoKey = "GettingTrackInfo";
    static private final String LastBad7HtmlKey = "LastBad7Html";
    static private final String TrackInfoTitleKey = "TrackInfoTitle";
    static private final String TrackInfoAlbumKey = "TrackInfoAlbum";
    static private final String TrackInfoArtistKey = "TrackInfoArtist";
    static private final String TrackInfoYearKey = "TrackInfoYear";
    static private final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    static private final String TrackInfoDescriptionKey = "TrackInfoDescription";
    static private final String TrackInfoScrollYKey = "TrackInfoScrollY";
    static private final String StatusTextKey = "StatusText";
    static private final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    static private final String NeedRefreshActionKey = "NeedRefreshAction";
    static private final String PlaylistIsExpandableKey = "PlaylistIsExpandable";

    /**
     * Keys in the shared player preferences from getPlayerPrefs. The values are stored as enum
     * names, so on read a name that no longer matches a constant makes valueOf throw.
     */
    static private final String RepeatModeKey = "REPEAT_MODE";
    static private final String PlaylistModeKey = "PLAYLIST_MODE";
    
    /**
     * Storage permission request codes. requestSetAsSound passes its ringtoneType straight through
     * as the permission request code, so these values also name the sound kind that
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when it returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs: onCreateDialog builds them and onPrepareDialog fills them
     * each time they are shown.
     */
    static private final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    static private final int SHOW_TRACK_INFO_DIALOG_ID = 2;

    //context menu groups
    private static final int RingtoneGroup = 1;
    private static final int NotificationGroup = 2;
    private static final int AlarmGroup = 3;
    private static final int ShareGroup = 4;
    /**
     * Context menu group ids tell onContextItemSelected which action was picked, and each item id
     * carries the track index. onCreateItemContextMenu adds only the info, ringtone, notification,
     * alarm and share groups; the remaining ids are still handled if a menu item carrying them
     * reaches onContextItemSelected.
     */
    private static final int TrackInfoGroup = 6;
    private static final int DownloadAndPlayGroup = 11;
    private static final int DownloadGroup = 12;
    private static final int CancelDownloadGroup = 13;
    private static final int PlayTrackGroup = 14;
    private static final int DownloadRemoteTrackGroup = 15;
    private static final int PauseGroup = 16;
    private static final int StopGroup = 17;
    private static final int ResetProgressGroup = 18;
    private static final int DeleteFileGroup = 19;

    /**
     * Obtained in onCreate. The three receivers below are registered on it in onStart, then
     * unregistered and set to null in onStop, so a null receiver field means it is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    static private boolean firstRun = true;

    private int toolbarColor;

    /**
     * If set, this task is cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    //for track info dialog
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. fillTrackInfo sets these fields, onSaveInstanceState saves
     * them and onCreate restores them, so a recreated dialog shows the same content without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog opens and cleared
     * when a result is shown, when the asset cannot be opened, when the progress dialog is
     * cancelled and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The info task currently running, if any. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask infoLoadTask;
    /**
     * isNewBadHtml compares a stream uri against this value. It is saved to and restored from the
     * instance bundle under LastBad7HtmlKey.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * onCreate loads the saved file, whether onRestart reloads it, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false. When it is true, refreshList or the service connection plays
     * track 0 once and then clears it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only while needRefreshAction is set. While it is null,
     * startRefreshProgress sets startProgressWhenReady instead, and onCreateOptionsMenu starts the
     * progress once the item exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * The playlist the list shows. After onServiceConnected adopts an equal service playlist, this
     * can be the very object the service holds, so index and state changes are shared.
     */
    private Playlist playlist;
    private CacheRequest playbackHandle;

    /**
     * Views are found lazily with findViewById and cached here. onStop sets seekBar and
     * trackTitleView to null, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is replaced in onCreate by AppDefaults.getAppNameId. Both share paths then
     * pass it to AppDefaults.getAppName to build the fallback share text.
     */
    int defaultColor = -1;

    /**
     * Sound kind and track index waiting on a permission or settings result. Both are -1 when
     * nothing is pending, and every path that finishes or drops a request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1. refreshList or
     * onServiceConnected consumes it once, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new mode message replaces the one still showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Control tints set by applyToolbarColor. The shuffle and repeat indicators use the primary
     * color when active and the secondary color when off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true,
     * which keeps bind and unbind calls paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries and the share action. Nothing in this class changes
     * them, so each entry appears unless another check, such as canUseMobileData for the ringtone,
     * removes it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean showShareAction = true;

    /**
     * Flipped on each blink tick, so the current time view alternates between visible and
     * invisible while this playlist is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with no_track
     * to decide whether the service's now-playing text or a stop may replace it.
     */
    String statusText;
    /**
     * Main-thread handler that info-task results and fallbacks post their dialog work to.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private AudioService audioService;

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Connection to AudioService. On connect it takes the service from the binder, refreshes the
     * controls, restarts the paused blink, reconciles the service's playlist with this one, and
     * runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The service comes from the binder's serviceRef. The steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();

            // A paused track from this playlist shows its time blinking, the same as when a Paused
            // broadcast arrives.
            if(audioService != null && isPlayingCurrent())
            {
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(blinkTimer != null) blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                //playlist passed in intent may be before it was loaded
                //and may not be same as loaded playlist ... so check for this and update it
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this playlist and starts at
                // index 0 with auto-resume off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if(playlist.isSameAs(audioServicePlaylist))
                {
                    // When both hold the same tracks, the service's object is adopted so this
                    // screen and the service share one current index and play state, and the
                    // adapter is pointed at it.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter audioPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(audioPlaylistAdapter != null)
                    {
                        audioPlaylistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Pending autoplay starts only if it will not interrupt other playback: the
                // service is stopped, or it is paused on a different playlist. Either way the
                // request is cleared, so it fires at most once.
                if(autoPlayTrack >= 0)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    // Unlike autoPlayTrack, autoPlayFirst plays track 0 without checking the
                    // service state.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn after the playlist is chosen, because the resolve methods
            // fall back to the playlist and then to the service when no mode is saved.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    /**
     * Connection to AudioCacheService. onStart also sets cacheServiceBound from the result of
     * bindService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;

            // Selects the shared cache file on the service, then passes it this screen's
            // per-screen cache file name.
            cacheService.switchToFile(AudioCacheFileName);
            cacheService.requestMergeAndDelete("Audio540165_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Disconnect only clears playbackHandle; cacheService keeps its reference, and onStop
            // clears cacheServiceBound when it unbinds.
            playbackHandle = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Runs the runnable below on each tick. It is started while this playlist is paused, and
     * stopBlink stops it and leaves the time view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is only found by setCurrentTimeText, so ticks before the first time
            // update do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying is true, so the chain ends after a pause or stop, and refreshPlayerControls posts
     * it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            //make sure seekBar has been created
            if (seekBar == null)
            {
                return;
            }

            // A position of -1 shows 0:00. The bar is given -1, which a SeekBar clamps to its
            // minimum.
            int seekPosition = audioService.getPosition();
            if(seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                String duration = TimeFormatter.format(seekPosition);
                setCurrentTimeText(duration);
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds share text for one track: the title, then the non-empty artist, album and year in
     * parentheses, then the uri for remote items. With no title the uri alone is used. For
     * example, title Song, artist A, no album and year Y gives "Song (A, Y)". A non-empty result
     * is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if(item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A field counts only when it is non-null and non-empty. The nested branches below
                // exist only to place the commas between the fields that are present.
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                if(gotArtist || gotAlbum || gotYear)
                {
                    text = title + " (";
                    if (gotArtist)
                    {
                        text += artist;
                        if (gotAlbum)
                        {
                            text += ", " + album;
                            if (gotYear) text += ", " + year;
                        }
                        else
                        {
                            if (gotYear) text += ", " + year;
                        }
                    }
                    else
                    {
                        if (gotAlbum)
                        {
                            text += album;
                            if (gotYear) text += ", " + year;
                        }
                        else
                        {
                            if (gotYear) text += year;
                        }
                    }

                    text += ")";
                }
                else
                {
                    text = title;
                }

                // Only the titled branch appends the uri for remote items, after a space. The
                // untitled branch below already uses the uri as the whole text, so it never
                // appears twice.
                if(item.isRemote())
                {
                    if(text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String filename = item.uri;
                if(filename != null && filename.length() > 0) text = item.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one stays empty.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Records the request as pending, then sets the sound at once if storage write permission is
     * already granted. Otherwise it asks for the permission, first through a confirm dialog when
     * the platform says a rationale should be shown. ringtoneType is one of the REQUEST_STORAGE_
     * codes and doubles as the permission request code, so onRequestPermissionsResult can finish
     * the request using pendingTrackIndex.
     */
    private void requestSetAsSound(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        boolean needsStoragePermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (needsStoragePermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the pending field rather than the argument, because the
                                // click arrives later. The field holds the same value unless
                                // another request replaced it in the meantime.
                                ActivityCompat.requestPermissions(Audio540165.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, or any other button, drops the pending
                                // request. Dismissing the dialog with back does the same through
                                // the cancel listener below.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(prompt, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {

            // Turns the request code into a RingtoneManager type. For a code other than these
            // three nothing is set, but the pending state is still cleared below.
            switch (ringtoneType)
            {
                case REQUEST_STORAGE_FOR_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_FOR_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxFileAge
     * through as milliseconds: 86400000, one day, from onCreate and onRestart, or 0 when track
     * info was open before recreation. The receiver registered in onStart listens for the
     * manager's LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxFileAge)
    {
        final Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.action.LOAD", null, this, Audio540165_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540165_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and an optional stream result. Without a result the
     * title is the item title and the stream status text is empty. With one, the song title is
     * added two line breaks below the item title, and a five-line block is built: status, current
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so those
     * dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo result)
    {
        //build track info string
        String ending = System.getProperty("line.separator");
        // The comparison uses ==, so the plain branch is taken for null or for the exact object
        // that StreamInfo.empty() returns.
        if(result == null || result == StreamInfo.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String stationName = result.getSongTitle();
            trackInfoTitle = (stationName.length() > 0) ? item.title + ending + ending + stationName : item.title;
            // A status of 0 reads as offline, and any other value as online.
            boolean online = result.status != 0;
            String stationStatus = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String clients = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String listeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

            StringBuilder s = new StringBuilder();
            s.append(stationStatus).append(ending);
            s.append(clients).append(ending);
            s.append(listeners).append(ending);
            s.append(maxListeners).append(ending);
            s.append(bitrate);
            trackInfoShoutcast = s.toString();
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the main-thread
     * handler: the progress dialog is removed, the fields are filled, scroll starts at the top,
     * and the info dialog opens. onPrepareDialog calls it with StreamInfo.empty() for a stream
     * already seen, and it is also called with a fetched result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        infoLoadTask = null;
        pendingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { infoLoadTask = null; }
    void clearPendingInfoItem() { pendingTrackInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * Tints the shuffle button with the primary color while shuffling and the secondary color
     * otherwise. Only the sequential branch also resets the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, reshuffling each when shuffle
     * is turned on. It then redraws the indicator, saves the mode to player preferences and shows
     * the toast if one is given. From then on, the saved value comes first in resolveShuffleMode.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                //reshuffle unless the service playlist already contains this playlist
                boolean reshuffle = (playlist == null) || !audioPlaylist.isSameAs(playlist);

                // When the service holds an equal playlist, such as the object adopted in
                // onServiceConnected, it is not reshuffled, so the order just produced above is
                // kept.
                if (reshuffle) audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPlayerPrefs();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                // commit writes synchronously, so the new mode is stored before
                // onPrepareOptionsMenu or the next resolveShuffleMode call reads it.
                editor.putString(PlaylistModeKey, shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted with the
     * primary color while repeating and the secondary color when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and to this playlist's field, redraws
     * the indicator, saves the mode under RepeatModeKey and shows the toast if one is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null) audioService.setRepeatMode(repeatMode);
        if(playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPlayerPrefs();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(RepeatModeKey, repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when the service is playing and its playlist matches this one; otherwise
     * play shows. So while another playlist plays elsewhere, this screen shows play. The two
     * buttons are toggled as a pair, so at most one is visible.
     */
    private void updatePlayButtons(boolean isItemPlaying)
    {
        boolean thisSongIsPlaying = isItemPlaying && isPlayingCurrent();

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setVisibility(thisSongIsPlaying ? View.GONE : View.VISIBLE);

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setVisibility(thisSongIsPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to
     * choose between fetching stream info and showing an empty result.
     */
    private boolean isNewBadHtml(String badHtml)
    {
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    /**
     * Records the pending request and, on OK, opens the system screen that grants this package
     * write-settings access. onActivityResult then continues with requestSetAsSound if
     * canWriteSettings is now true, or drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        String prompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                prompt,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected in it. Nothing happens without a service. If the service holds a list with
     * different tracks, it returns early and the service keeps its playlist. Example: the service
     * list's current index is 4 and item 4 is the playing item, so the new list's index becomes 4.
     * If not, the playing item is searched in the new list by item and then by uri; -1 fails
     * isValidIndex and leaves the index unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.prepare();

            // Unless the service already holds newPlaylist itself, the current index is carried
            // over.
            if(servicePlaylist != newPlaylist)
            {
                if(!servicePlaylist.isSameAs(newPlaylist)) return;

                //keep the track the service is playing as the current track
                int audioIndex = servicePlaylist.getCurrentIndex();
                if(audioIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(audioIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        audioIndex = newPlaylist.indexOf(currentItem);
                        if (audioIndex == -1)
                            audioIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        audioIndex = -1;
                    }
                }

                if(newPlaylist.isValidIndex(audioIndex)) newPlaylist.setCurrentIndex(audioIndex);
            }

            // The new list takes the service's play state, which saveListScroll stores with it.
            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service had no playlist, in which case the list is handed over
        // without any index or state carried across.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the control tint. -1 means use the primary color of the toolbar theme, keeping the
     * current value if there is no toolbar theme; any other value is used directly. The secondary
     * tint comes from the theme and that primary color, or equals the primary when there is no
     * theme. Every player control is then tinted. onCreate calls it with -1 and
     * onToolbarSwatchReady with the light swatch color.
     */
    private void applyToolbarColor(int color)
    {
        if(color == -1)
        {
            //get toolbar theme
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeAttr != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeAttr));
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeAttr != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeAttr), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleLabel = (TextView)findViewById(R.id.track_title);
        if(trackTitleLabel != null) trackTitleLabel.setTextColor(primaryColor);
        TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
        if(currentTimeLabel != null) currentTimeLabel.setTextColor(primaryColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null) prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null) nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView time2Label = (TextView)findViewById(R.id.time_total);
        if(time2Label != null) time2Label.setTextColor(primaryColor);
    }

    /**
     * Checks several conditions before starting SetRingtoneService: external storage is mounted, a
     * playlist and a valid track exist, the track is not a live stream, and, for a ringtone, the
     * device reports a phone type. Each failure shows a long toast and returns. ringtoneType must
     * be a RingtoneManager type, or getSoundTypeName throws on the error paths.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if(!isStorageMounted())
        {
            String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(item.type.isLiveStream())
        {
            String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        if(!canUseMobileData() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Selects index in this playlist, hands the whole playlist to the service, and sends a play
     * intent for that index. The adapter lookup stops on an index the list cannot show. Without a
     * service nothing plays, although the playlist's current index has already changed.
     */
    private void playTrack(int index)
    {
        if(playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if(item == null) return;

        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If a service reference is left from an earlier binding but the connection is not
            // live, it binds with the same play intent, and onServiceConnected refreshes the
            // controls once connected.
            if(!serviceBound)
            {
                //wait for onServiceConnected
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio540165_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) trackTitleView.setText(text);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays in the playlist manager
     * service. A playlist carrying only this screen's id, source, modes and owner is handed to the
     * manager first, and the manager is told to save after expanding. The spinner started here is
     * stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        //start service to expand playlist
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540165_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

        expander.id = PlaylistKey;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();

        Audio540165_PlaylistManager.setCurrentPlaylist(newPlaylist);

        //build playlist
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540165_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540165_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540165_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540165_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540165_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
     * row, and runs any pending autoplay if a service is present. Autoplay starts only when the
     * service is stopped, or paused on another playlist, and the request is cleared either way. If
     * the playlist or service is missing, the request stays for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540165));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (startPlaying) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if(autoPlayFirst)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (startPlaying) playTrack(0);
            }
            else
            {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * One fixed-name preferences file for player settings, unlike getPreferences, which is keyed
     * to this activity's class.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedShuffleMode falls back to SEQUENTIAL when nothing is saved, so the playlist and
     * service fallbacks below are reached only if no preferences object is returned.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        //the correct mode to use depends on many things
        //order of preference
        //- saved
        //- current
        //- default
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if(shuffleMode == null)
        {

            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * As with shuffle, a missing saved value reads as OFF, so the later fallbacks apply only
     * without a preferences object.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        //same resolution logic here as for shuffle mode above
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if(repeatMode == null)
        {

            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A missing value reads as OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPrefs();
        if(settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(RepeatModeKey, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * A missing value reads as SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPrefs();
        if(settings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PlaylistModeKey, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to the top if nothing was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int itemIndex = settings.getInt(ListIndexKey, 0);
            if(layoutManager != null) layoutManager.scrollToPosition(itemIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's play state and current index. It runs in onPause and before a refresh, so the
     * list can return to the same row.
     */
    private void saveListScroll()
    {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt(ListIndexKey, listIndex);

                if(playlist != null)
                {
                    editor.putString(PlayerStateKey, playlist.playerState.name());
                    editor.putInt(CurrentTrackKey, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The shared test for whether service events and controls belong to this screen: the service's
     * playlist must match this one according to isSameAs.
     */
    private boolean isPlayingCurrent()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        //write settings permission is only required on api 23+
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as capable; only a reported phone type of NONE returns
     * false. That removes the ringtone context entry and makes setAsSound refuse ringtones.
     */
    private boolean canUseMobileData()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, the flag defers the start to onCreateOptionsMenu, and the flag is saved across
     * recreation.
     */
    private void startRefreshProgress()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // The deferral is cleared once the progress is showing, so onCreateOptionsMenu does
            // not start it a second time.
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if it exists and cancels any deferred start, so a progress
     * request made before the menu existed does not appear after the work has finished.
     */
    private void stopRefreshProgress()
    {
        if(refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service holds this playlist, the duration sets the bar maximum, the service's title fills an
     * empty or no_track status, and the once-a-second updater starts if playing. Otherwise
     * everything resets to 0:00 and no_track and blinking stops. The reset branch needs the
     * recyclerView set in onCreate.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            boolean enabled = (audioService != null && isPlayingCurrent());
            seekBar.setEnabled(enabled);
            if(enabled)
            {
                //make sure player is initialized
                if(!audioService.hasTrack())
                {
                    seekBar.setProgress(0);
                }
                else
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A title already set, such as an error message, is kept. Only a missing view,
                    // null text or no_track is replaced with the service's text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        String durationText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(durationText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    String text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }

                // The listener is set again on every refresh. A drag by the user seeks only while
                // this playlist is the service's, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if(isPlayingCurrent()) audioService.seekTo(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn as well, so its rows match the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager, then sends the save intent for the playlist file.
     * It runs from onStop and after every load; expandPlaylist uses the same order of handing
     * over, then starting.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.action.SAVE", null, this, Audio540165_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540165_playlist.json");
        Audio540165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(text);

    }

    /**
     * Stops the timer and forces the time view visible, in case the last tick hid it. It is
     * skipped until setCurrentTimeText has found the view.
     */
    private void stopBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored; any other index starts that track through playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if(index < 0) return;

        //change to selected track
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the entries for the long-pressed track. Each entry uses its action as the group id and
     * the track index as the item id, which onContextItemSelected reads back. The info entry needs
     * a non-null item, and the ringtone entry also needs canUseMobileData.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        //header
        AudioItem item = playlist.getItem(trackIndex);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(
                    TrackInfoGroup,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(ringtoneEnabled && canUseMobileData())
        {
            menu.add(
                    RingtoneGroup,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
        }

        if(notificationEnabled)
        {
            menu.add(
                    NotificationGroup,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }

        if(alarmEnabled)
        {
            menu.add(
                    AlarmGroup,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if(shareMenuEnabled)
        {
            menu.add(
                    ShareGroup,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh according to their flags, and
     * stores the refresh item so a start that startRefreshProgress deferred can run now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);
            if(showShareAction)
            {
                MenuItem shareItem = menu.findItem(R.id.share);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
            else
            {
                menu.removeItem(R.id.share);
            }

            if(needRefreshAction)
            {
                refreshItem = menu.findItem(R.id.refresh);
                if(startProgressWhenReady) startRefreshProgress();
            }
            else
            {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the resolved modes each time the menu opens, so
     * changes made with the indicator buttons show in the menu as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //check current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = submenu.findItem(id);
                if(shuffleModeItem != null) shuffleModeItem.setChecked(true);
            }
        }

        //check current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int id;
                switch(repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = submenu.findItem(id);
                if(repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. intercepted stays true for handled items, and everything else also
     * goes to the superclass. Both shuffle entries always pass on after applying the mode, and the
     * repeat entries pass on only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean intercepted = true;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text comes from the service when it has a track, otherwise from the
                // playlist's current item, and an empty result falls back to listening_to with the
                // app name.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        String nowPlaying = getString(R.string.listening_to, new Object[]{title});
                        text = nowPlaying;
                    }

                    AudioItem item_ = audioService.getCurrentItem();
                    if(item_ != null && item_.isRemote())
                    {
                        if(text.length() > 0) text += " ";
                        text += item_.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                if(text.length() == 0)
                {
                    String caption = AppDefaults.getAppName(this, defaultColor);
                    text = getString(R.string.listening_to, caption);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                break;
            }
            case R.id.refresh:
            {
                // The scroll is saved first, so the list can return to the same row once the
                // expanded playlist replaces it.
                saveListScroll();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(mode, null);
                intercepted = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(mode, null);
                intercepted = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(mode, null);
                }
                else
                {
                    intercepted = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(mode, null);
                }
                else
                {
                    intercepted = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(mode, null);
                }
                else
                {
                    intercepted = false;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default:
            {
                intercepted = false;
                break;
            }
        }

        return intercepted || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches context actions by group id, taking the track index from the item id. An item id
     * of -1 or an unknown group goes to the superclass; every handled group returns true, even
     * when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int actionId = item.getGroupId();
        switch (actionId)
        {
            // Opens the progress dialog; onPrepareDialog then starts the fetch for
            // pendingTrackInfoItem.
            case TrackInfoGroup:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            // Each sound entry first checks write-settings access, which counts as granted below
            // API 23, and asks for it if missing; otherwise it goes straight on to the storage
            // permission step.
            case RingtoneGroup:
                if(!ringtoneEnabled) break;

                if (canWriteSettings())
                {
                    requestSetAsSound(REQUEST_STORAGE_FOR_RINGTONE, index);
                }
                else
                {
                    requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE, index);
                }

                break;
            case NotificationGroup:
                if(!notificationEnabled) break;

                if (canWriteSettings())
                {
                    requestSetAsSound(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, index);
                }
                else
                {
                    requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION_SOUND, index);
                }

                break;
            case AlarmGroup:
                if(!alarmEnabled) break;

                if (canWriteSettings())
                {
                    requestSetAsSound(REQUEST_STORAGE_FOR_ALARM_SOUND, index);
                }
                else
                {
                    requestWriteSettings(REQUEST_STORAGE_FOR_ALARM_SOUND, index);
                }

                break;
            // Builds share text for the selected track rather than the one playing, falling back
            // to the app name. A missing playlist or item shows an error toast instead of sharing.
            case ShareGroup:
            {
                if(!shareMenuEnabled) break;

                Intent intent = null;
                int messageId = 0;

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null)
                    {
                        String text = buildNowPlayingText(audioItem);
                        if(text.length() == 0)
                        {
                            String caption = AppDefaults.getAppName(this, defaultColor);
                            text = getString(R.string.listening_to, caption);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        messageId = R.string.error_could_not_get_selected_item;
                    }
                }
                else
                {
                    messageId = R.string.error_no_playlist;
                }
                if(intent != null)
                {
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case PlayTrackGroup:
            case DownloadRemoteTrackGroup:
            {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Downloads a track and plays it when the download is done. A PendingIntent for
            // AudioService's PLAY action, carrying the index, playlist id, manager prefix, title
            // and a pending load intent, goes to the cache service: directly when it is bound, or
            // inside a DOWNLOAD intent otherwise. Live streams and items that cannot be downloaded
            // are skipped.
            case DownloadAndPlayGroup:
            {
                if(playlist == null) break;

                AudioItem audioItem = playlist.getItem(index);
                if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                //download file and play on completion
                PendingIntent autoPlayIntent = null;
                // Separate codes from RequestCodes.next keep the two PendingIntents from matching
                // and replacing each other, since a PendingIntent's identity includes its request
                // code.
                int requestAutoPlay = RequestCodes.next();
                {
                    Playlist playlist = this.playlist;
                    String trackTitle = audioItem.title;

                    Intent autoPlayIntent_ = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent_.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
                    autoPlayIntent_.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                    // The playlist id and title go in only when present. The index refers to this
                    // playlist's order at the time of the request.
                    if(playlist != null) autoPlayIntent_.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
                    autoPlayIntent_.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540165_PlaylistManager.getActionPrefix());
                    if(trackTitle != null && !trackTitle.isEmpty()) autoPlayIntent_.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", trackTitle);

                    //need to wrap the load intent in a pending intent also
                    Intent loadIntent = Audio540165_PlaylistManager.createLoadIntent(this, "Audio540165_playlist.json");
                    // The load intent for the playlist file is wrapped in its own PendingIntent
                    // and carried as an extra of the play intent.
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    autoPlayIntent_.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    autoPlayIntent = PendingIntent.getService(this, requestAutoPlay, autoPlayIntent_, 0);
                }

                if(autoPlayIntent != null)
                {
                    if(cacheService != null)
                    {
                        cacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                    }
                    else
                    {
                        Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }

                break;
            }
            // Same checks as download-and-play, but no autoplay intent is attached.
            case DownloadGroup:
            {
                if(playlist == null) break;

                AudioItem audioItem = playlist.getItem(index);
                if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                if(cacheService == null)
                {
                    Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                    startService(intent);
                }
                else
                {
                    cacheService.downloadFile(audioItem.uri);
                }

                break;
            }
            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case CancelDownloadGroup:
            {
                if(playlist == null) break;
                if(cacheService == null) break;

                AudioItem audioItem = playlist.getItem(index);
                if(audioItem == null) break;

                cacheService.cancelDownload(audioItem.uri);
                break;
            }
            case DeleteFileGroup:
            {
                if(playlist == null) break;

                AudioItem audioItem = playlist.getItem(index);
                if(audioItem == null) break;

                if(cacheService == null)
                {
                    Intent intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                else
                {
                    cacheService.deleteCached(audioItem.uri);
                }

                break;
            }
            // For the current track of the playlist the service is playing, this resets startIndex
            // and auto-resume, seeks to 0 and clears stored progress. For any other track it only
            // clears the cache progress, which needs the cache service. The list is redrawn only
            // when something changed.
            case ResetProgressGroup:
            {
                boolean needUpdate = false;
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if(cacheService != null)
                        {
                            String url = playlist.getUri(index);
                            cacheService.setItemProgress(url, 0);
                        }
                        needUpdate = true;
                    }
                    else if(cacheService != null)
                    {
                        String url = playlist.getUri(index);
                        cacheService.setItemProgress(url, 0);
                        needUpdate = true;
                    }

                    if(needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Pause and stop act only when the chosen track is the current one in the playlist the
            // service is playing.
            case PauseGroup:
                if(audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case StopGroup:
                if(audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes clicks from the player control buttons wired up in onCreate.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // when there is no playlist. Without a service nothing happens.
                    if(audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }
                case R.id.pause:
                {
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case R.id.stop:
                {
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                // When the service is playing another playlist or none at all, prev and next only
                // move this playlist's cursor and redraw the list, without starting playback.
                case R.id.prev:
                {
                    if(isPlayingCurrent())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.next:
                {
                    if(isPlayingCurrent())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                // Toggles from the resolved mode, so the first tap inverts the saved preference,
                // or SEQUENTIAL if nothing was saved.
                case R.id.indicator_shuffle:
                {
                    //swap shuffle mode off/in
                    Playlist.ShuffleMode mode = resolveShuffleMode();
                    String text;
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        text = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        text = getString(R.string.audio_shuffle_is_off);
                    }

                    applyShuffleMode(mode, text);
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, saving and
                // announcing each step.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = resolveRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            applyRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            applyRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            applyRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Back from the write-settings screen, only canWriteSettings decides the outcome; the result
     * code is not read. The pending request continues if access is now granted, and is dropped
     * otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Both pending fields must still be set. A request dropped in the meantime
                    // leaves -1 in them, and nothing happens.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        requestSetAsSound(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Finishes the pending sound request when the storage permission is granted, with the request
     * code giving the sound type. The pending fields are cleared afterwards in every case,
     * including unrelated codes that went to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_STORAGE_FOR_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_FOR_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the player controls into their stub, wires the buttons, sets up the list, and
     * restores track info and refresh flags from the bundle before getting the playlist. If the
     * manager is not already busy, an expandable playlist is loaded from its saved file, or a
     * fixed one is built from resources and shown at once. If the manager is busy, its result
     * arrives by broadcast, so only the flags and spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540165_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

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


        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only on the first create, while the field still holds its starting -1.
        if (defaultColor == -1)
        {
                defaultColor = AppDefaults.getAppNameId(this);
        }

        // Becomes true if a track info dialog was open or a fetch was pending before recreation.
        // Either one makes the playlist load below use an age of 0 instead of one day.
        boolean savedShowingInfo = false;

        //if we were interacting with track info restore to that state
        if (savedInstanceState != null)
        {
            savedShowingInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            showingTrackInfo = savedShowingInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);
            // A fetch that was pending at save time also counts toward savedShowingInfo.
            pendingTrackInfoItem = savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (pendingTrackInfoItem != null)
            {
                savedShowingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
            statusText = savedInstanceState.getString(StatusTextKey);
            if(statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }

        Intent intent = getIntent();
        // Autoplay extras are read only on a fresh start, so a recreation does not replay the
        // track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Avoids starting a second load while the manager is already loading or expanding.
        if(!Audio540165_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540165_track_types, R.array.Audio540165_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                //update playlist data if was last updated more than a day ago
                long age = (!showingTrackInfo && !savedShowingInfo) ? 86400000L : 0;
                loadPlaylist(age);
            }
            else
            {
                // A playlist that cannot be expanded is built straight from the resource arrays
                // with the resolved modes, and shown without going through the manager.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

                expander.id = PlaylistKey;
                expander = expander.fromResources(this, R.array.Audio540165_track_files, R.array.Audio540165_track_titles, R.array.Audio540165_track_descriptions, R.array.Audio540165_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // After recreation these flags were already restored from the bundle; on a fresh start
            // they are computed here.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540165_track_types, R.array.Audio540165_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is in the middle of an expansion, the spinner starts now;
            // PLAYLIST_EXPANDED or an expansion error stops it.
            if(Audio540165_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //attach the banner for ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. Closing the info dialog with OK or back clears
     * showingTrackInfo. Cancelling the progress dialog while a task runs cancels the task, clears
     * the pending item and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case SHOW_TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if(infoLoadTask != null)
                        {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides any whose text is null or empty. For the
     * progress dialog, it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG_ID)
        {
            // Filling is skipped when the dialog is shown without showingTrackInfo set, or before
            // its view has been inflated.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A missing title shows track_has_no_title rather than an empty line.
            if(titleText != null) titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if(artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                if(artistLine != null) artistLine.setVisibility(View.GONE);
                if(artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if(albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                if(albumLine != null) albumLine.setVisibility(View.GONE);
                if(albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if(yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                if(yearLine != null) yearLine.setVisibility(View.GONE);
                if(yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    //restore the scroll position once laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if(descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID)
        {
            // Chooses how to fetch. With no item, the error runnable is posted. A stream whose uri
            // passes isNewBadHtml gets a stream-info task, and any other stream shows info with an
            // empty result. A bundled asset is read through a file descriptor, and any other item
            // is fetched remotely. Each task reports to a listener built with this activity and
            // the item.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null)
            {
                if(handler != null)
                {
                    handler.post(new Audio540165_TrackInfoErrorRunnable(this));
                }
                return;
            }

            if (item.type.isLiveStream())
            {
                if (isNewBadHtml(item.uri))
                {
                    pendingTrackInfoItem = item;
                    StreamInfoTask task = new StreamInfoTask(new Audio540165_StreamInfoListener(this, item));
                    infoLoadTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                showTrackInfo(item, StreamInfo.empty());
                return;
            }

            pendingTrackInfoItem = item;
            Audio540165_TrackInfoListener listener = new Audio540165_TrackInfoListener(this, item);

            if (item.isAsset())
            {
                AssetInfoTask task = new AssetInfoTask(listener);
                infoLoadTask = task;
                try
                {
                    String path = item.uri;
                    String directory = (playlist != null) ? playlist.folder : null;
                    // Assets sit under the playlist folder when one is set: folder a and uri b.mp3
                    // give a/b.mp3, while a null or empty folder gives b.mp3.
                    String assetPath = (directory != null && !"".equals(directory)) ? directory + "/" + path : path;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    infoLoadTask = null;
                    pendingTrackInfoItem = null;
                    if(handler != null)
                    {
                        handler.post(new Audio540165_TrackInfoFallback(this, item));
                    }
                }
                return;
            }

            RemoteInfoTask task = new RemoteInfoTask(listener);
            infoLoadTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        //attach the banner for ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy()
    {
        if(infoLoadTask != null)
        {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The flag is set just before a configuration-change teardown and reset in onPause; the
     * superclass value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's last status: expanded again when it was EXPANDED, or reloaded with the one-day age
     * when it was SAVED. Any other status leaves it as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio540165_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                //update playlist data if was last updated more than a day ago
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        saveListScroll();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track info dialog state, its scroll offset while it is open, the status line and
     * the refresh flags for onCreate to read back. The scroll key is written only while the dialog
     * view is showing; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(GettingTrackInfoKey, pendingTrackInfoItem);
        }

        outState.putString(LastBad7HtmlKey, lastBadHtml);

        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                // The offset is read from the live view, so a recreated dialog scrolls back to the
                // same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }

        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReadyKey, startProgressWhenReady);
        outState.putBoolean(NeedRefreshActionKey, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);

        outState.putString(StatusTextKey, statusText);
    }

    /**
     * Binds the cache and player services, registers each of the three receivers once, and
     * refreshes the controls. Each step is guarded, so onStart can follow onStop any number of
     * times without binding or registering twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


        //update the cached value
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            //after binding the player will sync to the service state
            serviceBinding = true;
            // The START intent is used only to bind. The controls sync to the service's state in
            // onServiceConnected.
            final Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter soundFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            soundFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            soundFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, soundFilter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // The controls are refreshed at once. If the service is not bound yet they reset, and
        // onServiceConnected fills them in later.
        refreshPlayerControls();
    }

    /**
     * Undoes onStart. It unbinds both services, saves an expandable playlist unless the manager is
     * saving or expanding, cancels the cache task, unregisters the receivers and drops cached
     * views. Playback itself goes on in the service.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }


        if(playlistExpandable && !Audio540165_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        //note service keeps running
        if(serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner and blink are stopped here, because the receivers that would end them have
        // just been unregistered.
        stopRefreshProgress();
        stopBlink();
    }
    
    /**
     * A swatch color other than -1 paints the controls bar background, and the light variant tints
     * the controls. A lightColor of -1 makes applyToolbarColor fall back to the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int lightColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout statusLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (statusLayout != null)
            {
                statusLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(lightColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reacts to player broadcasts only while the service is playing this screen's playlist. State
     * changes update the buttons, times and blinking, then redraw the list. Position and
     * now-playing broadcasts update the bar and title, and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrent()) return;
            
            if("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayButtons(true);

                        stopBlink();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A stop clears a title taken from the service but leaves no_track in
                        // place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        // Playing refreshes the whole control set, which also restarts the
                        // position updater.
                        refreshPlayerControls();
                        
                        updatePlayButtons(true);

                        stopBlink();

                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) blinkTimer.start();

                        break;
                    default:
                        break;
                }
                
                // Each state change redraws the list, so the rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts are ignored until refreshPlayerControls has found the seek
                // bar.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String duration = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(duration);
                }
            }
            else if("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. While the service is stopped, real text is replaced
                // with an empty title if the current title holds anything other than no_track.
                if(message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null)
                    {
                        AudioService.PlaybackState curState = audioService.getState();
                        if(curState == AudioService.PlaybackState.Stopped)
                        {
                            //check for track info message
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) message = "";
                        }
                    }
                }
                
                setTrackTitle(message);
            }
            else if("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
            {
                //nothing to do
            }
            else if("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message is ignored.
                if(error != null) setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * playlist with the resolved modes, sync it into the service, and redraw the list and
     * indicators. LOADED also saves and rebuilds the controls, while EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean alreadyPlaying;
                if(audioService == null)
                {
                    alreadyPlaying = false;
                }
                else
                {
                    // alreadyPlaying is decided against the old playlist before it is replaced:
                    // true when the service has no playlist or has an equal one.
                    alreadyPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                //save settings of the old list before list is replaced
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio540165_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    //sync settings
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    savePlaylist();

                    //if playing the same list as was just loaded need to sync
                    if (alreadyPlaying)
                    {
                        // A service that was on the old list, or had none, receives the new object
                        // outright, even when syncServicePlaylist returned early because the
                        // tracks differ.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After a load, the controls are rebuilt and a paused track's time blinks
                    // again, as in onServiceConnected.
                    refreshPlayerControls();

                    if (audioService != null && isPlayingCurrent())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                //expand and save data
                expandPlaylist();
            }
            else if("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean alreadyPlaying;

                if(audioService == null)
                {
                    alreadyPlaying = false;
                }
                else
                {
                    alreadyPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                //save settings of the old list before list is replaced
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio540165_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    //sync settings
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    //if playing the same list as was just expanded need to sync
                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager handed over no playlist.
                stopRefreshProgress();
            }
            else if("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                //nothing to do
            }
            else if("com.velvino.lguklaprojectoffln.Audio540165.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if(message != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with files on disk and
     * with the player. Returns whether the list needs a redraw. A complete record whose file is
     * gone, or whose caching is disabled, is cleared, and a DOWNLOADED record becomes complete or
     * NONE. Queued downloads are restarted when downloading is allowed, and PLAYING or STREAMING
     * marks on tracks not being played become STOPPED. The service's current track takes PLAYING,
     * STREAMING or PAUSED.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read. It has to be set before execute, since
         * every step reads through it.
         */
        Audio540165 owner;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean needRefresh = false;

            //sync the cache item states with the audio service state
            if(owner.playlist != null && owner.cacheService != null)
            {
                boolean cacheEnabled = NetworkState.canUseCache();
                boolean downloadEnabled = NetworkState.canDownload();
                if(owner.audioService != null)
                {
                    boolean serviceIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Both uses of audioItemIsCurrent below are combined with serviceIsCurrent, so
                    // the empty item never decides a state on its own.
                    AudioItem serviceItem = serviceIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i += 1)
                    {
                        if(isCancelled()) break;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String url = audioItem.uri;
                        boolean audioItemIsCurrent = audioItem.matches(serviceItem);

                        //track could be in one of many states so handle each possibility
                        if(owner.cacheService.hasItem(url))
                        {
                            CacheItem item = owner.cacheService.getCacheItem(url);
                            if(item.complete)
                            {
                                // A complete record stays complete only if caching is enabled, it
                                // names a file, and that file exists at the service's path for the
                                // url.
                                boolean shouldBeComplete = (cacheEnabled && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists());
                                if(!shouldBeComplete)
                                {
                                    owner.cacheService.setItemComplete(url, false);
                                    needRefresh = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean shouldBeComplete = (cacheEnabled && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists());
                                if(shouldBeComplete) owner.cacheService.setItemComplete(url, true);
                                else owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                needRefresh = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued records are restarted only while downloads are allowed, and
                            // never for live streams or items that cannot be downloaded.
                            if(downloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    owner.cacheService.downloadFile(audioItem.uri); //this ensures the download is in progress
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if(!serviceIsCurrent || !audioItemIsCurrent)
                                {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        //the current item takes its state from the audio service
                        if(serviceIsCurrent && audioItemIsCurrent)
                        {
                            CacheItem.CacheState state_;
                            // Only playing and paused map to a cache state. A stopped current
                            // track goes on to the next track and keeps whatever state it had.
                            if(owner.audioService.isPlaying())
                            {
                                state_ = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if(owner.audioService.isPaused())
                            {
                                state_ = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            owner.cacheService.setItemState(url, state_);
                            needRefresh = true;
                        }
                    }
                }
                else //audio service not bound
                {
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i += 1)
                    {
                        if(isCancelled()) break;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String url = audioItem.uri;

                        //track could be in one of many states so handle each possibility
                        if(owner.cacheService.hasItem(url))
                        {
                            CacheItem item = owner.cacheService.getCacheItem(url);
                            if(item.complete)
                            {
                                boolean shouldBeComplete = (cacheEnabled && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists());
                                if(!shouldBeComplete)
                                {
                                    owner.cacheService.setItemComplete(url, false);
                                    needRefresh = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean shouldBeComplete = (cacheEnabled && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists());
                                if(shouldBeComplete) owner.cacheService.setItemComplete(url, true);
                                else owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            else if(owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            return needRefresh;
        }

        /**
         * Runs on the main thread; it redraws the list only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean)result;
            if (!isCancelled() && needRefresh)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }
}
