/*
 * Shows one fixed audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while AudioCacheService keeps per-track download state and
 * Audio540255_PlaylistManager loads, expands and saves the playlist. onCreate either builds the
 * playlist straight from resource arrays or asks the manager for it, and the manager's answer
 * comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop undoes each of those steps. The playlist field and the
 * service's own playlist are kept in step on connect, on load and on play requests, and
 * AudioServiceReceiver updates the seek bar, times and title only while the two are the same
 * playlist. Shuffle and repeat modes persist in SharedPreferences, and a context menu per row
 * offers track info, sharing and setting the track as a ringtone, notification or alarm sound once
 * the needed permissions are granted.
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
 * Acts as its own click listener for the transport and mode buttons, and as the PlaylistAdapter's
 * row-click and context-menu listener, so button, row and menu input for this screen is handled by
 * methods of this class.
 */
public class Audio540255
        extends AndromoActivity
                            implements
                        View.OnClickListener,
                        PlaylistAdapter.ItemClickListener,
                        PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the SharedPreferences file that holds the repeat and shuffle modes as enum names;
     * the list scroll position goes instead to the activity's own getPreferences file, so the two
     * stores are separate and one never overwrites the other.
     */
    private static final String PREFS_NAME = "com.velvino.lguklaprojectoffln.AudioActivity";

    /**
     * Id given to each playlist this screen builds, both the one built from resources in onCreate
     * and the template handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio540255/playlist_39";
    /**
     * File the manager reads, writes and expands into; the same name also goes into the reload
     * intent that download-and-play attaches for the service.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio540255_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); passed as the maximum age of the saved
     * playlist file on a normal start and on restart after a save, while onCreate passes 0 instead
     * when a track-info dialog or info fetch is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

    /**
     * Both mode keys live in the PREFS_NAME file and hold Playlist enum names, which
     * savedRepeatMode and savedShuffleMode read back with valueOf.
     */
    private static final String REPEAT_MODE_SAVE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_SAVE_KEY = "PLAYLIST_MODE";
    /**
     * These three keys are written by saveListPosition into the activity preferences;
     * restoreListPosition reads back the list index, defaulting to row 0.
     */
    private static final String LIST_INDEX_SAVE_KEY = "listIndex";
    private static final String PLAYBACK_STATE_SAVE_KEY = "playerState";
    private static final String CURRENT_TRACK_SAVE_KEY = "currentTrack";

    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending sound request if the permission is now granted.
     */
    private static final int WRITE_SETTINGS = 50;

    // permission request codes, also used as the pending sound type
    private static final int REQUEST_RINGTONE = 1;
    /**
     * setAsSound and onRequestPermissionsResult translate each of these codes to a RingtoneManager
     * type through a switch, so the values only need to be distinct and to match the cases in both
     * places.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // context menu groups
    private static final int ITEM_CONTEXT_RINGTONE = 1;
    /**
     * Each entry added by onCreateItemContextMenu uses the row position as its item id, so
     * onContextItemSelected switches on the group id and looks the track up by getItemId.
     */
    private static final int ITEM_CONTEXT_NOTIFICATION = 2;
    private static final int ITEM_CONTEXT_ALARM = 3;
    private static final int ITEM_CONTEXT_SHARE = 4;
    /**
     * Track info is handled before the switch in onContextItemSelected; it only records the item
     * and opens the progress dialog, whose preparation starts the actual fetch.
     */
    private static final int ITEM_CONTEXT_TRACK_INFO = 6;
    /**
     * Download-and-play hands the cache service pending intents so the service plays the row once
     * the download finishes; plain download only starts the transfer.
     */
    private static final int ITEM_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_CONTEXT_DOWNLOAD = 12;
    private static final int ITEM_CONTEXT_STOP_DOWNLOAD = 13;
    /**
     * Both play groups end up in playTrack with the row position, so cached, local and streamed
     * items take the same path on this screen.
     */
    private static final int ITEM_CONTEXT_PLAY_CACHED_OR_LOCAL_FILE = 14;
    private static final int ITEM_CONTEXT_PLAY_STREAMING_FILE = 15;
    private static final int ITEM_CONTEXT_PAUSE = 16;
    /**
     * Pause and stop act only when the row is the current track of the service's copy of this
     * playlist; reset-progress also clears the stored progress of other rows.
     */
    private static final int ITEM_CONTEXT_STOP = 17;
    private static final int ITEM_CONTEXT_RESET_PROGRESS = 18;
    private static final int ITEM_CONTEXT_DELETE = 19;

    private static boolean ready = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether a parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady gets a real colour rather than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared against R.string.no_track to decide whether service text may
     * overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder on connect and cleared in onDestroy; it can be null before the first
     * connection, so nearly every use here is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connect, and cleared only after
     * unbinding in onStop; it keeps onStart from binding the cache service twice.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled with interruption and dropped in onStop, so a sync still running while the screen
     * is hidden stops at its next loop check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated together with the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the text of the track info dialog: showTrackInfo and
     * TrackInfoReceiver write them, onSaveInstanceState and onCreate carry them over recreation,
     * and onPrepareDialog hides each section whose value is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable so a recreated screen treats
     * the fetch as unfinished, and it is cleared once the info arrives, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Current info fetch, kept so that cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Url compared in isNewTrack and carried across recreation; a live stream whose url equals it
     * is shown with empty stream info instead of being fetched again.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need the manager to expand them; it decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track plays as soon as both the playlist and the service are available;
     * onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only on the expandable path, so
     * only expandable playlists can be refreshed.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is requested until its OK button or a cancel; while
     * true, onPrepareDialog fills the dialog and onSaveInstanceState records its scroll.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It may be replaced by the service's copy on connect or by a loaded or
     * expanded playlist from the manager, so code must read this field afresh rather than keep an
     * older reference.
     */
    private Playlist playlist;
    private CacheRequest cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it from AppDefaults, and the share actions use it
     * to name the app when there is no track text.
     */
    int defaultTheme = -1;
    /**
     * Both are -1 when nothing is pending. They are set before a permission or settings prompt so
     * the callbacks know which sound type and which row to apply, and each path that ends the
     * request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Lazily created by showToast and then reused, its text swapped before each show, so messages
     * go through a single Toast object.
     */
    private Toast toast = null;
    /**
     * Both start with the same fallback colour; applyColors replaces them from the toolbar swatch
     * or from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindRequested blocks a second bindService before the connection arrives; onStop unbinds when
     * either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and the share action; they all start true and
     * nothing in this class changes them.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * The blink runnable applies the current value and then flips it, so successive ticks
     * alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is consumed once,
     * by whichever of onServiceConnected and refreshList first sees both the playlist and the
     * service.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder only carries a reference to the service; updateControls and the checks
            // below guard against the reference yielding null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and buttons match the service even when
            // no playlist is ready yet.
            updateControls();

            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // A paused track of this playlist makes the current time label blink, as the
                // Paused broadcast would.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Three cases: the service already holds an equal, non-empty playlist, which is
            // adopted so both sides share one object and its current index; the service holds none
            // or an empty one, so this playlist is handed over; or it holds a different playlist,
            // which is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // adopt the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted object so rows are read from the
                        // same playlist the service now uses.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track replaces playback only when the service is stopped or paused
                // on another playlist; a paused track of this same playlist is kept. The request
                // is used up either way, so it never fires twice.
                if (pendingAutoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn now that the service is known, from the saved modes or their
            // fallbacks.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset: audioService keeps its last value and bindRequested stays
            // set, so onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Like audioService, the service comes from the binder's reference. It is switched to
            // the file audio_cache.dat and asked to merge and delete this screen's own file
            // Audio540255_cache.dat.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio540255_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only cacheListener is cleared; cacheService and cacheServiceBound keep their values
            // until onStop.
            cacheListener = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily by setCurrentTime, so ticks before the first time
            // update do nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: updateControls posts it while a track plays, and it
     * re-posts itself only while isPlaying holds, so a pause or stop ends the loop after at most
     * one more tick.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position, so the label shows 0:00 instead of a
                    // formatted negative time.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds "Title (Artist, Album, Year)" from the parts that are present, then appends the url
     * when the item is shareable. For example, title "Song", artist "A" and year "1999" gives
     * "Song (A, 1999)". Without a title the url is used. A non-empty result is wrapped in
     * R.string.listening_to.
     */
    private String nowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title =  item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The bracket is added only when at least one of artist, album and year is
                // present, and the parts are joined with ", " in that order; album "B" and year
                // "1999" without an artist give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    if (hasYear)
                        title += year;

                    title += ")";
                }

                text = title;

                // A remote item also gets its uri after a single space, so "Song (A)" becomes
                // "Song (A)" followed by a space and the uri.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += ' ';

                    text += item.uri;
                }
            }
            else
            {
                // Without a title the uri alone is used and it is not appended a second time; a
                // null uri becomes the empty string.
                text = item.uri;

                if ((text == null) || (text.length() == 0))
                    text = "";
            }

        }

        // An empty result stays empty rather than becoming a bare listening-to line, so callers
        // can substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the sound type and row, then either applies the sound at once when storage write
     * permission is held or asks for it; the permission request uses the sound type as its request
     * code, so onRequestPermissionsResult knows which RingtoneManager type to set for
     * pendingItemIndex.
     */
    private void setAsSound(int requestCode, int position)
    {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the user has declined before, an explanation dialog comes first; only its OK
            // button goes on to the system prompt, and any other outcome drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads pendingPermissionRequest, which still holds
                                    // requestCode because nothing clears it until the dialog ends.
                                    ActivityCompat.requestPermissions(Audio540255.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;

                                default:
                                    pendingPermissionRequest = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission already held: the sound is applied now and the pending fields are
            // cleared, since no permission callback will follow.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                    setRingtoneNow(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setRingtoneNow(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setRingtoneNow(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file if it is no older than
     * maxAgeMilliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads PlaylistManagerReceiver to call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent serviceIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.action.LOAD",
                null, this, Audio540255_PlaylistManager.class);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /** Forgets the finished info task, so a cancel of the progress dialog finds nothing to cancel. */
    void clearTrackInfoTask()
    {
        infoTask = null;
    }

    /** Forgets the item the info was asked for, so onSaveInstanceState no longer saves it. */
    void clearTrackInfoItem()
    {
        pendingItem = null;
    }

    /** New track info opens at the top of the dialog. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Result path for live streams. The fetch state is cleared at once, and the dialog work is
     * posted to the handler created with this activity, so it runs on that thread even when called
     * from another one.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;

                    // StreamInfo.empty() is compared by identity, so only null or that shared
                    // empty instance means there is no stream data.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String eol = System.getProperty("line.separator");

                        // With a song title the dialog title gets two line separators, e.g.
                        // station "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any non-zero status counts as online; the listener, peak, maximum and
                        // bitrate lines follow one per line, with no separator after the last.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol;

                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever icon is set and only tints it active; SEQUENTIAL and any other value
     * reset the plain shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each when turning
     * shuffle on, then stores the mode name with a synchronous commit and shows msg if it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist currentPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        else
        {
            currentPlaylist = null;
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When isSameAs says the service holds this playlist, the service's copy is not
                // shuffled again here, so an object shared by both is shuffled only once.
                if ((playlist == null) || (!currentPlaylist.isSameAs(playlist)))
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_SAVE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the tint
     * applied last is inactive for OFF and active for the other two.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, redraws the indicator, stores the mode
     * name and shows msg if given; the service call is made even when the service plays another
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_SAVE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and outside touches, which fire no button.
     */
    private void showConfirm(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when canPlay is true and the service
     * holds this playlist. Both buttons are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean canPlay) {
        boolean playing;
        if (canPlay)
        {
            playing = isCurrentPlaylistPlaying();
        }
        else
        {
            playing = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for it; CacheSyncTask passes a track uri as the name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null urls never count as new; any other url counts as new unless it equals lastBadHtml.
     */
    private boolean isNewTrack(String url)
    {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Same pending bookkeeping as setAsSound, but the OK button opens the system screen for this
     * package's write-settings permission; onActivityResult then re-enters setAsSound with the
     * saved values.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = position;

        showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                                        startActivityForResult(intent, WRITE_SETTINGS);
                                    }
                                    break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
    }

    // brings the service's playlist in line with a newly loaded one
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. If the service holds no playlist,
        // the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // For a different object holding the same playlist, the service's current track is
                // carried into the new one. If the service's index still points at its current
                // item it is reused; otherwise the item is searched for by equality and then by
                // uri. E.g. a service index of 3 naming a different item than the one playing,
                // with that item at row 5 of the new list, makes 5 current.
                if (servicePlaylist != newPlaylist)
                {
                    // A different playlist in the service is left alone, and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The player state is copied so the new playlist reports the same playback state
                // as the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and then
     * reused, its text replaced before each show.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds the lowercase name "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid row; the track info entry needs a non-null item,
        // while the sound and share entries are added even when the header falls back to the
        // generic title.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only on devices with phone service, the same test
            // setRingtoneNow applies before setting a ringtone.
            if (showRingtoneItem && hasPhoneService())
                menu.add(ITEM_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationItem)
                menu.add(ITEM_CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmItem)
                menu.add(ITEM_CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareItem)
                menu.add(ITEM_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream and, for ringtones, the device has phone service; each failure
     * shows a long toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setRingtoneNow(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The total time view is looked up on first use and cached in its field.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView =(TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the playlist cursor, then, if the adapter has an item at that row and the service is
     * connected, hands the playlist to the service and sends the play action with TRACK_INDEX
     * through startService, so playback goes on after the screen unbinds. Without a connected
     * service only the playlist cursor moves.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        int index = position;

        AudioItem item;

        // The item comes from the adapter, which refreshList and onServiceConnected point at the
        // same playlist this method just moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        else
        {
            item = null;
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent =new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTitleText look it up again.
            titleView = null;

            // If the connection dropped, the same play intent is used to bind again; otherwise the
            // controls are refreshed for the new track.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
                updateControls();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView =(TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws, and this
     * class passes only those three.
     */
    private String ringtoneLabel(int ringtoneType)
    {
        int res;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

    /**
     * statusText is stored before the view lookup so the text survives, and is saved, even when
     * the title view is not present.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        titleView =(TextView)findViewById(R.id.track_title);

        if (titleView != null)
        titleView.setText(text);
    }

    /**
     * Registers a template playlist (id, source, current modes and owner class) with the manager
     * through its static setter, then sends EXPAND with the ids of the four track resource arrays
     * and asks for a save afterwards. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
     * stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio540255_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio540255_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540255_track_files);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540255_track_titles);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540255_track_descriptions);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540255_track_types);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * -1 means no colour was supplied: the active colour then comes from the toolbar theme's
     * primary colour when the theme attribute resolves, and otherwise keeps its previous value.
     * The inactive colour starts equal to the active one and becomes the theme's secondary colour
     * when the theme exists.
     */
    private void applyColors(int primaryColor)
    {
        if (primaryColor != -1)
        {
            activeColor = primaryColor;
        } else
            {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
            }
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), activeColor);
        }

        // Transport buttons, title and both times get the active tint; the shuffle and repeat
        // indicators get the inactive one until their own update methods retint them.
        View view = findViewById(R.id.play);
        if (view != null)
            ((ImageView)view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.pause);
        if (view != null)
            ((ImageView)view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.track_title);
        if (view != null)
            ((TextView)view).setTextColor(activeColor);

        view = findViewById(R.id.time_current);
        if (view != null)
            ((TextView)view).setTextColor(activeColor);

        view = findViewById(R.id.prev);
        if (view != null)
            ((ImageView)view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.next);
        if (view != null)
            ((ImageView)view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            ((ImageView)view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            ((ImageView)view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = findViewById(R.id.time_total);
        if (view != null)
            ((TextView)view).setTextColor(activeColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Receives the swatch colours; a primary of -1 leaves the controls bar background unchanged,
     * and darkVibrant goes on to applyColors, whose own -1 check falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkVibrant)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(darkVibrant);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio540255_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here: with the permission now granted, a still
        // pending sound request continues into setAsSound, which may still ask for storage
        // permission; otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1))
                    setAsSound(pendingPermissionRequest, pendingItemIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

// Local broadcasts keep the service and manager messages inside this process.
localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540255_activity_title);

        // The music controls are inflated from a stub; setInflatedId(NO_ID) leaves the inflated
        // root with the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport and mode button present in the layout routes to onClick; missing buttons
        // are skipped.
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
        // setHasFixedSize tells the recycler that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1)
            defaultTheme = AppDefaults.getAppNameId(this);

        boolean needsBuild;

        // needsBuild becomes true when a track info dialog was showing or a fetch was in flight,
        // and then loadPlaylist is called with a maximum age of 0.
        if (savedInstanceState != null)
        {
            needsBuild = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needsBuild;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                needsBuild = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTitleText keeps statusText and the view in step.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            needsBuild = false;

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // delivers the playlist; only a fresh start recomputes whether the refresh action is
        // needed.
        if (!Audio540255_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540255_track_types, R.array.Audio540255_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Expandable playlists come from the saved file, at most one day old in the normal
                // case; a NOT_LOADED answer leads to expandPlaylist.
                loadPlaylist(needsBuild || showingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECONDS);

            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                R.array.Audio540255_track_files,
                                R.array.Audio540255_track_titles,
                                R.array.Audio540255_track_descriptions,
                                R.array.Audio540255_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio540255_track_types, R.array.Audio540255_track_files);
            }

            // An expansion already running still needs the spinner, which is deferred if the menu
            // does not exist yet.
            if (Audio540255_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =(LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Initial colours come from the theme; onToolbarSwatchReady may replace them later.
        applyColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding alone does not deliver the START action to the service's start command; it only
        // connects, and onServiceConnected does the playlist work.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // State, position, now-playing text, track changes and errors all arrive on one receiver,
        // which ignores them unless this playlist is the service's.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed from whatever service reference is held, before the new
        // connection arrives.
        updateControls();
    }

    // refreshes the cache state of every playlist item
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audio540255 activity;

        @Override
        protected final Boolean doInBackground(Object... objects)
        {
            // Collects whether any cache mark was touched, which decides the redraw in
            // onPostExecute.
            boolean change = false;

            // Without a playlist or a bound cache service nothing is checked and no change is
            // reported.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // NetworkState decides whether cached files may be used and whether queued
                // downloads may start; when caching is not allowed even an existing file counts as
                // invalid.
                boolean cacheAllowed = NetworkState.canUseCache();
                boolean downloadAllowed = NetworkState.canDownload();

                if (activity.audioService != null)
                {
                    boolean sameAsAudioServicePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() stands in for
                    // the current item, so no row here is treated as current.
                    AudioItem currentItem = sameAsAudioServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked before every item, so the cancel in onStop ends the
                    // loop between tracks.
                    for (int index = 0, n = activity.playlist.size(); (index < n) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean sameAsCurrentItem = item.matches(currentItem);

                            // For tracks the cache service knows: a complete entry whose file is
                            // unusable is marked incomplete; a downloaded but not complete entry
                            // is completed when valid and reset to NONE otherwise. E.g. a complete
                            // entry while canUseCache is false is marked incomplete even though
                            // its file exists.
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                if (cached.complete)
                                {
                                    boolean valid = cacheAllowed && activity.isCachedFileAvailable(url);

                                    if (!valid)
                                    {
                                        activity.cacheService.setItemComplete(url, false);

                                        change = true;
                                    }
                                }
                                else
                                if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean valid = cacheAllowed && activity.isCachedFileAvailable(url);

                                    if (valid)
                                        activity.cacheService.setItemComplete(url, true);
                                    else
                                        activity.cacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);

                                    change = true;
                                }

                                CacheItem.CacheState state = cached.state;

                                // Queued downloadable, non-live tracks start downloading when
                                // allowed; a PLAYING or STREAMING mark on a track that is not the
                                // service's current item from this playlist becomes STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else
                                if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!sameAsAudioServicePlaylist || !sameAsCurrentItem))
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);

                                    change = true;
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // mark unchanged.
                            if (sameAsAudioServicePlaylist && sameAsCurrentItem)
                            {
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemState(url, cacheState);

                                change = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only file validity is checked; playback marks are
                    // left as they are.
                    for (int index = 0, n = activity.playlist.size(); (index < n) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                if (cached.complete)
                                {
                                    boolean valid = cacheAllowed && activity.isCachedFileAvailable(url);

                                    if (valid)
                                        continue;

                                    activity.cacheService.setItemComplete(url, false);
                                }
                                else
                                {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    boolean valid = cacheAllowed && activity.isCachedFileAvailable(url);

                                    if (valid)
                                        activity.cacheService.setItemComplete(url, true);
                                    else
                                        activity.cacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                }

                                change = true;
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return change;
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Rows are redrawn only when a mark changed and the task was not cancelled.
            if (!isCancelled() && result && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    @Override
    public void onStop()
    {
        // Teardown mirrors onStart; the playlist is saved before the service binding goes, unless
        // the manager is already saving or expanding it.
        super.onStop();
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (playlistExpandable && !Audio540255_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds them again; the spinner is collapsed
        // and blinking stops with the label left visible.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
        stopBlink();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled and the service reference dropped before the base
        // class tears the screen down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed: the ad is refreshed and the manager's last
        // status decides between expanding again (EXPANDED) and reloading the saved file (SAVED);
        // other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio540255_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause, so restoreListPosition brings the
        // list back there.
        saveListPosition();

        retaining = false;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework is keeping an instance across a configuration change; onPause
        // clears the mark.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is in flight; onCreate treats its presence
        // like an open info dialog.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read just before saving, so the restored dialog reopens at
        // the same place.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();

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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True whenever the service holds a playlist equal to this one, whatever its playback state;
     * false without a service or playlist.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this reports true
        // there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    private boolean hasPhoneService()
    {
        boolean result;
        // A missing telephony service is treated as a phone; a phone type of NONE means no voice
        // radio, which blocks the ringtone option.
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null)
            result = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            result = true;

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner()
    {
        // Expanding the refresh item's action view shows progress in the menu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // the menu item is not there yet; start once the menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred start, so a menu created later will
     * not start the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again each time, and nothing is done when it is missing from the layout.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls are live only while the service holds this playlist; otherwise
            // everything resets below.
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is taken only when no title view is cached, no text is
                    // set, or the title shows no_track, so a more specific message is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Polling starts only while the track plays; progressRunnable keeps itself
                    // going from there.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while this playlist is still the service's, but
                // the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // Passing isPlaying means a paused track shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: a disabled seek bar at 0, the play button, 0:00 times and the no_track
            // title; the rows are redrawn as well.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist itself reaches the manager through its static holder before the SAVE intent,
     * which carries only the file name.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.action.SAVE",
                null, this, Audio540255_PlaylistManager.class);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio540255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Acts only once the time label has been looked up; stopping leaves the label visible whatever
     * phase the blink was in.
     */
    private void stopBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use and afterwards just swaps its playlist, then restores the
     * scroll position. A requested track plays only if the service is stopped or paused on another
     * playlist, and the request is used up.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540255));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(pendingAutoPlayTrack);

                pendingAutoPlayTrack = -1;
            }
            else
            {
                // With no track requested and no pending autoplay, nothing else is done.
                if (!autoPlayPending)
                    return;

                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Unlike onServiceConnected, the first-track autoplay here is also limited to a
                // stopped service or one paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Radio items in the shuffle and repeat submenus are checked to match the current modes
        // each time the menu opens; a repeat mode other than ONE_TRACK and ALL_TRACKS checks the
        // off item.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    submenuItem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    submenuItem = submenu.findItem(R.id.shuffle_mode_on);

                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
        {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                switch (currentRepeatMode())
                {
                    case ONE_TRACK:
                        submenuItem = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        submenuItem = submenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        submenuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction the share item is always shown in the toolbar with its icon;
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh action is needed, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu through its own three-argument
        // overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean result = false;

        switch (menuItem.getItemId())
        {
            // The go-to-current-track action only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items need a playlist; shuffle items go to setShuffleMode, which checks for a
            // missing playlist itself.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Stop goes through startService with the service's stop action rather than a direct
            // call.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
            }
                break;

            // Refresh saves the list position and re-expands the playlist from resources.
            case R.id.refresh:
            {
                result = true;

                saveListPosition();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
            }
                break;

            // Share text prefers what the service is playing: its now-playing text unless it is
            // no_track, plus the uri for remote items. Without a service track it uses the
            // playlist's current item, and with no text at all a listening-to line naming the app.
            case R.id.share:
            {
                result = true;

                String text = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item =audioService.getCurrentItem();
                    if (item != null)
                    {
                        if (item.isRemote())
                        {
                            if (text.length() > 0)
                                text += ' ';
                            text += item.uri;
                        }
                    }
                }
                else
                if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        text = nowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultTheme));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
            }
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Prefers the saved mode. savedRepeatMode returns OFF when nothing is stored, so the playlist
     * and service fallbacks are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
                repeatMode = Playlist.RepeatMode.OFF;

        }

        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        }

        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws for an unknown name; stored values come only from mode.name() in
            // setRepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SAVE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Stored values come only from mode.name() in setShuffleMode, so valueOf finds a
            // matching constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_SAVE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences, not PREFS_NAME; with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt(LIST_INDEX_SAVE_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (for example an empty
     * list), plus the playlist's player state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position =0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_SAVE_KEY, position);

                    if (playlist != null)
                    {
                        editor.putString(PLAYBACK_STATE_SAVE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_SAVE_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;

            switch (view.getId())
            {
                // Play hands this playlist to the service and starts the playlist's current track,
                // or track 0 without a playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);

audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index;
                        if (playlist != null)
                            index = playlist.getCurrentIndex();
                        else
                            index = 0;
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
                        intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause goes through the service's pause action, whichever playlist the service is
                // playing.
                case R.id.pause:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Next and previous are sent to the service only while it holds this playlist;
                // otherwise just the playlist's cursor moves (a MANUAL advance for next) and the
                // rows are redrawn, with a toast when there is no playlist.
                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.prev:
                    if (isCurrentPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state.
                case R.id.indicator_shuffle:
                {
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                }
                    break;

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so a saved
                // ONE_TRACK becomes ALL_TRACKS.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = currentRepeatMode();

                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        default:
                            break;
                    }
                }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 carries no row, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        if (groupId == ITEM_CONTEXT_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        Intent intent;

        switch (groupId)
        {
            case ITEM_CONTEXT_RINGTONE:
                // Sound types need write-settings permission first, then storage permission inside
                // setAsSound; each step keeps the sound type and row in the pending fields.
                if (showRingtoneItem)
                {
                    if (canWriteSettings())
                        setAsSound(REQUEST_RINGTONE, itemId);
                    else
                        requestWriteSettings(REQUEST_RINGTONE, itemId);
                }
                break;

            case ITEM_CONTEXT_NOTIFICATION:
                if (showNotificationItem)
                {
                    if (canWriteSettings())
                        setAsSound(REQUEST_NOTIFICATION, itemId);
                    else
                        requestWriteSettings(REQUEST_NOTIFICATION, itemId);
                }
                break;

            case ITEM_CONTEXT_ALARM:
                if (showAlarmItem)
                {
                    if (canWriteSettings())
                        setAsSound(REQUEST_ALARM, itemId);
                    else
                        requestWriteSettings(REQUEST_ALARM, itemId);
                }
                break;

            case ITEM_CONTEXT_SHARE:
                // Sharing a row uses nowPlayingText, falling back to a listening-to line naming
                // the app; a missing playlist or item shows a toast instead.
                if (showShareItem)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = nowPlayingText(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultTheme));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case ITEM_CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                            (!audioItem.type.isLiveStream()))
                    {
                        // Two request codes from RequestCodes.next keep the play intent and the
                        // nested reload intent as separate PendingIntents.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        // plays the item once the download has finished
                        Intent finishedIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the row, the player type, the playlist id when
                        // there is one, the manager's action prefix and the title when non-empty.
                        finishedIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
                        finishedIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            finishedIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        finishedIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540255_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            finishedIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);

                        // The manager's load intent for the playlist file is nested as a
                        // PendingIntent too.
                        Intent playlistLoadIntent = Audio540255_PlaylistManager.loadIntent(this,
                                PLAYLIST_FILE_NAME);
                        finishedIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                finishedIntent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with autoplay on starts the cache service.
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            }
                            else
                            {
                                intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case ITEM_CONTEXT_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                            (!audioItem.type.isLiveStream()))
                    {
                        // Plain download uses the same bound-or-intent choice, with autoplay off
                        // and no pending intent.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case ITEM_CONTEXT_STOP_DOWNLOAD:
                // Stopping a download needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case ITEM_CONTEXT_PLAY_CACHED_OR_LOCAL_FILE:
            case ITEM_CONTEXT_PLAY_STREAMING_FILE:
                playTrack(itemId);

                eventName();
                getActivityTitleForAnalytics();
                break;

            case ITEM_CONTEXT_PAUSE:
                // Pause and stop affect only the row that is current in the service's copy of this
                // playlist.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case ITEM_CONTEXT_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case ITEM_CONTEXT_RESET_PROGRESS:
                // For the current track the service seeks to 0 and the stored progress is cleared;
                // for other rows only the stored progress is cleared, which needs the cache
                // service. Rows are redrawn only if something changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);

                        changed = true;
                    }
                    else
                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter =recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case ITEM_CONTEXT_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Deleting the cached file goes to the bound service or, without one, a
                        // DELETE intent.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            // The progress dialog's cancel stops the fetch and removes the dialog so it is built
            // fresh next time; with no fetch running, cancelling only dismisses it.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
                break;

            // The info view is kept in trackInfoView so onPrepareDialog can fill it; OK and cancel
            // both end showingTrackInfo.
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each section (artist, album, year, stream data, description) has a heading, a line
            // view and a text view, all shown when its value is non-empty and hidden otherwise; a
            // missing title shows track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null))
            {
                View view = trackInfoView.findViewById(R.id.title_text);
                TextView tv;

                if (view != null)
                {
                    tv =(TextView)view;

                    String title;
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                        title = getString(R.string.track_has_no_title);
                    else
                        title = trackInfoTitle;

                    tv.setText(title);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv =(TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv =(TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv =(TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv =(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv =(TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a post, after the description text
                        // has been laid out.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The fetch starts when the progress dialog is shown, from the item stored in
            // pendingItem.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams fetch stream data only for a url not equal to lastBadHtml;
                // otherwise the info dialog opens straight away with empty stream data.
                if (item.type.isLiveStream())
                {
                    if (isNewTrack(item.uri))
                    {
                        pendingItem = item;

                        StreamInfoListener listener = new StreamInfoListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;

                TrackInfoListener listener = new TrackInfoReceiver(this, item);

                // Asset tracks are read from the app's assets, under the playlist folder when one
                // is set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the fetch state is cleared and
                        // ShowTrackInfoTask is posted for the item.
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                    }
                    return;
                }

                // Any other item is fetched from its uri by RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, TrackInfoErrorTask is posted instead.
            if (handler != null)
            {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type, so a grant applies that type to the saved row; a
        // denial or empty result does nothing. The pending fields are cleared for every code,
        // including ones passed to the base class.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneNow(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneNow(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneNow(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner into the content ad area again when the base class signals a delayed ad
        // load.
        LinearLayout contentAdLayout =(LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded playlist replaces the current one. Whether playback belongs to this screen
            // is decided first, against the old playlist: true when the service exists and has no
            // playlist or an equal one.
            if ("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playing = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playing = false;
                }

                // Modes are read before the swap and applied to the loaded playlist, so the saved
                // choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Audio540255_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is brought in step, the rows and indicators redrawn, and the
                    // playlist saved back.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    savePlaylist();

                    // If playback belonged to this screen, the service gets the new object as
                    // well.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused track of this playlist starts the time label blinking.
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                return;
            }

            if ("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt by expansion.
                expandPlaylist();
                return;
            }

            // Expansion is handled like a load but without saving, since expandPlaylist asked the
            // manager to save after expanding, and it ends the spinner.
            if ("com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist expanded = Audio540255_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // Of the remaining actions only ERROR is acted on, and only a status of
            // ERROR_EXPANDING stops the spinner.
            if (!"com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvino.lguklaprojectoffln.Audio540255.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String sStatus = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (sStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
            {
                String sState = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state= AudioService.PlaybackState.valueOf(sState);
                switch (state)
                {
                    // Preparing shows the now-playing text, the pause button and zeroed progress.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Playing refreshes all controls, which also restarts position polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;

                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;

                    // Stopped zeroes progress and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTitleText("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek positions from the service move the bar and the label directly.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);

                    seekBar.setProgress((position));
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else
            if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; text arriving while the service is stopped blanks
                // the title unless it shows no_track.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) &&
                    (!statusText.equals(getString(R.string.no_track))))
                        text = "";
                }

                setTitleText(text);
            }
            else
            if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title text.
                String error = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTitleText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Holds the screen and the item explicitly as a static nested class. On arrival it closes the
     * progress dialog, fills the info fields (blank artist, album and year when info is null),
     * resets the scroll and opens the info dialog.
     */
    static final class TrackInfoReceiver implements TrackInfoListener
    {
        final Audio540255 outer;
        final AudioItem item;
        TrackInfoReceiver(Audio540255 outer, AudioItem item) { this.outer = outer; this.item = item; }
        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            outer.clearTrackInfoTask();
            outer.trackInfoTitle = item.title;
            if (info != null)
            {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The stream section is emptied, so it stays hidden for these tracks.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.clearTrackInfoItem();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
