/*
 * Lists an audio playlist and drives playback through a bound AudioService, using a bound
 * AudioCacheService for downloads and cached-file state. The list is built straight from resource
 * arrays or, when they are expandable, requested from Audio540207_PlaylistManager, which answers
 * with local broadcasts that replace the list and hand it to the player. onStart binds both
 * services and registers three receivers, and onStop undoes all of it, so services and broadcasts
 * are live only between those calls. Buttons, the options menu and a per-track context menu become
 * intents to the services, and shuffle and repeat persist in shared preferences.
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
 * Acts as the click listener for every control button wired in onCreate and as PlaylistAdapter's
 * item-click and context-menu listener. Taps on rows arrive in onItemClick and long presses in
 * onCreateItemContextMenu, both carrying the row's track index, so these callbacks are the entry
 * points from the list into playback and the per-track actions.
 */
public class Audio540207 extends AndromoActivity implements

        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Last text given to setTrackTitle. It survives recreation through the StatusText key, and
     * updatePlaybackControls and the stopped-state handlers compare it with the no_track string to
     * decide whether the shown title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Root of the track-info layout inflated for dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so it only holds a view after
     * onCreateDialog(2) has run.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved under TrackInfoScrollY,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown, so new info always opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the text shown in dialog 2 and are saved and restored with
     * instance state. A null or empty artist, album, year, stream status or description hides that
     * row entirely, while an empty title falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way. Context-menu group 6 sets it before showDialog(3); it
     * is parcelled under GettingTrackInfo so a recreated activity still knows a lookup was
     * pending, and it is cleared once a result, a failure or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info. It is cancelled with interruption when the progress
     * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo,
     * clearPendingTask and the asset-open failure path.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream address for which a lookup is skipped: when a live-stream item's uri equals it,
     * dialog 3 shows empty stream info at once instead of starting a task. It is saved under
     * LastBad7Html. Marked volatile, so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. It decides whether
     * the list comes from the playlist manager, whether onRestart reloads or re-expands, and
     * whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateListAdapter or service connection starts track 0 if the player is
     * free; both paths clear it afterwards. onCreate resets it to false on every creation.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the current options menu, or null when the menu has not been built yet or
     * refreshNeeded removed the entry. Starting and stopping the refresh animation expand and
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested while no menu item existed, so
     * onCreateOptionsMenu starts it once the item appears. It is saved as
     * StartProgressWhenActionReady so a spin survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh entry; it is set true only for expandable
     * playlists, in onCreate, and saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should be visible. The OK button and cancel clear it, and
     * onPrepareDialog fills the views only when it is set, so the fields are not refilled for a
     * dialog the user already closed.
     */
    boolean trackInfoShowing;
    /**
     * The list this screen shows. It may be replaced by the manager's broadcast or by the player's
     * own instance in onServiceConnected, so other code must read this field each time rather than
     * keep an older reference.
     */
    private Playlist playlist;
    private CacheRequest pendingLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both service fields come from the ServiceBinder's serviceRef on connection and stay null
     * until then, so every use checks them first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true on connection; serviceBinding marks a bind that was issued but has
     * not connected yet. onStart checks both so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, which is the main thread; the info helpers use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Track to start, taken from the AutoPlayTrack extra on first creation; -1 means none. It is
     * consumed once, by updateListAdapter or the service connection, and reset to -1 whether or
     * not playback actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick flips timeCurrentView between visible and invisible, so the elapsed time blinks
     * while paused. It is started on the Paused state and stopped by stopTitleBlink, which also
     * forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * -1 means unset; onCreate fills it from AppDefaults.getAppNameId, and both share actions pass
     * it to AppDefaults.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Tints for the controls and indicators: primary for active controls, secondary for inactive
     * indicators. They hold fixed starting values until applyThemeColors replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private static boolean ready = true;
    /**
     * One static checker shared by every instance; isParentReachable asks it about this activity
     * with the material argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These flags gate the per-track context-menu entries and their handlers, and
     * shareActionEnabled decides whether the toolbar share action is pinned or removed. All start
     * true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Carry a sound request across the permission prompt or the system settings screen. -1 means
     * no request is pending, and every outcome, granted, denied or dismissed, resets both.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private boolean blinkVisible = false;
    /**
     * One reused toast, so quick taps on shuffle or repeat replace the shown text instead of
     * queuing several toasts one after another.
     */
    private Toast toast = null;
    /**
     * Result code for the system write-settings screen, recognised in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Permission request codes 1 to 3 also select the sound type, ringtone, notification or alarm,
     * in handleRingtonePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

    private int rotation = -1;

    /**
     * On connection it keeps the cache service, points it at audio_cache.dat, and passes this
     * activity's own Audio540207_cache.dat name to requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Set again here even though onStart stores bindService's result, so the flag is true
            // once the service has actually arrived.
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio540207_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            pendingLoader = null;
        }
    };

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int currentPosition = audioService.getPosition();

                    // getPosition returns -1 when there is no position; the elapsed text then
                    // shows 0:00 instead of a formatted time.
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts only while playing, so the loop ends by itself on pause or stop;
                    // updatePlaybackControls starts it again when playback resumes.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by artist, album and year in brackets,
     * each only when nonempty. Example: title Song, artist A, no album, year 1999 gives Song (A,
     * 1999). Remote items get a space and their uri appended. Without a title the uri alone is
     * used. Nonempty text is wrapped in the listening_to string; otherwise the result is empty so
     * callers can fall back to the app name.
     */
    private String formatTrackLabel(AudioItem item) {

        String text = "";

        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {

                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasAlbum) {

                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {

                        title += year;
                    }

                    title += ")";
                }

                text = title;

                if (item.isRemote()) {

                    if (text.length() > 0) {

                        text += " ";
                    }

                    text += item.uri;
                }

            } else {

                String uri = item.uri;
                if (uri != null && uri.length() > 0) {

                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Returns audio_event: the lower-cased activity type followed by _event.
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio540207_activity_title);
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
     * Pins the share action with its icon when enabled, otherwise removes it. The refresh entry is
     * kept only when refreshNeeded, and its reference is captured so the refresh animation can
     * expand its action view; a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {

            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {

                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {

            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }

        } else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow
     * effectiveShuffleMode and effectiveRepeatMode, which read the saved preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {

            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();

            if (shuffleSubmenu != null) {

                // Sequential checks the off entry; any other shuffle mode checks the on entry.
                MenuItem shuffleModeMenuItem = shuffleSubmenu.findItem(
                        (effectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {

            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();

            if (repeatSubmenu != null) {

                Playlist.RepeatMode repeatMode = effectiveRepeatMode();
                // Starts at the off entry; the switch then picks the entry matching the effective
                // repeat mode.
                int mode = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case OFF:

                        mode = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        mode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        mode = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeMenuItem = repeatSubmenu.findItem(mode);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, then asks the playlist manager to expand the list
            // again; the result arrives later as PLAYLIST_EXPANDED or ERROR.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat entries act only when a list exists; without one they leave handled false and
            // the base class receives the selection.
            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            // Prefers the player's now-playing text unless it is empty or the no_track string, and
            // appends the uri of a remote current item. Without a loaded track it formats the
            // list's current item. Empty text falls back to listening_to with the app name, then
            // goes out through a plain-text ACTION_SEND.
            case R.id.share: {

                String text = "";

                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {

                        if (text.length() > 0) {

                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    text = formatTrackLabel(playlist.getCurrentItem());
                }

                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            }

            // The shuffle entries apply the chosen mode with no toast text.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stopping is requested through startService with the player's own stop action rather
            // than a direct method call.
            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:

                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in an inflated layout, and 3 is an
     * indeterminate progress dialog shown while info loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        Context context = this;

        switch (id) {

            case 2:

                LayoutInflater inflater = LayoutInflater.from(context);
                // Kept in trackInfoView so onPrepareDialog can fill the fields each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(context);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the lookup and forgets the item.
                // removeDialog discards the managed dialog, so the next showDialog(3) builds a new
                // one and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Runs before every display of a managed dialog. For 2 it copies the trackInfo strings into
     * the views; for 3 it starts the lookup for pendingItem, so the work begins each time the
     * progress dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:

                // Each optional field has a heading, a divider line and a text view. A nonempty
                // value shows all three and sets the text; a null or empty value hides all three
                // with GONE so no blank row is left behind.
                if (trackInfoShowing && trackInfoView != null) {

                    TextView textView;
                    View headerView;
                    View dividerView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {

                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {

                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted rather than applied at once so it runs after
                            // the dialog's pending layout, when the description has a height to
                            // scroll within; this is how the saved offset comes back after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {

                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:

                // Chooses the lookup by item type: live streams use StreamInfoTask, assets use
                // AssetInfoTask on an asset file descriptor, and other items use RemoteInfoTask on
                // the uri. Each task reports back through a listener that holds this activity and
                // the item.
                AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // When the uri equals lastBadHtml, or is null, no task runs and the dialog
                        // shows empty stream info straight away.
                        if (differsFromLastHtml(item.uri)) {

                            pendingItem = item;

                            Audio540207_StreamInfoListener callback = new Audio540207_StreamInfoListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(callback);

                            pendingTask = task;

                            task.execute(item.uri);

                        } else {

                            showTrackInfo(item, StreamInfo.empty());
                        }

                    } else {

                        pendingItem = item;

                        Audio540207_TrackInfoListener callback = new Audio540207_TrackInfoListener(this, item);

                        if (item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(callback);

                            pendingTask = task;

                            try {

                                String path = item.uri;

                                // Asset paths are relative to the playlist's folder when it is
                                // set. Example: folder music and uri a.mp3 open music/a.mp3; a
                                // null or empty folder leaves a.mp3 as is.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {

                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException when the asset cannot be opened; the
                                // catch then clears the pending task and item and posts the
                                // fallback helper for this item.
                                task.execute(getAssets().openFd(path));

                            } catch (IOException e) {

                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {

                                    handler.post(new Audio540207_TrackInfoFallback(this, item));
                                }
                            }

                        } else {

                            RemoteInfoTask task = new RemoteInfoTask(callback);

                            pendingTask = task;

                            task.execute(item.uri);
                        }
                    }

                } else {

                    // Without a pending item the error helper is posted instead of starting any
                    // task.
                    if (handler != null) {

                        handler.post(new Audio540207_TrackInfoErrorRunnable(this));
                    }
                }

                break;
        }
    }

    /**
     * Applies the mode to the activity's list and to the player's list. The player's list is
     * shuffled only when its order differs from the freshly shuffled activity list, so when both
     * fields hold the same list it is not shuffled twice. The mode is saved under PLAYLIST_MODE
     * with a synchronous commit, and a toast appears only when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {

            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (playerPlaylist != null) {

            playerPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !playerPlaylist.hasSameOrder(playlist))) {

                playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {

            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the primary tint. The final SRC_IN filter paints
     * the icon's shape in the chosen colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            int color = secondaryColor;

            switch (mode) {

                case OFF:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:

                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    final int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(themeColor);

                    color = primaryColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the player first, then the activity's list, so both agree before the indicator and the
     * saved REPEAT_MODE preference change; a toast follows only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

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
     * Creates the toast lazily on first use; null or empty text shows nothing.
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
     * Shows pause only when playing and the player holds this screen's list; otherwise play. So
     * when another list is playing, this screen offers play. The buttons are looked up on first
     * use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isCurrentQueuePlaying = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (isCurrentQueuePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (isCurrentQueuePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null uri different from lastBadHtml; null gives false, which skips the
     * stream lookup.
     */
    private boolean differsFromLastHtml(String currentHtml) {

        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a nonempty name; the file path comes from the cache service
     * and is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {

        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the request and track first, because the rationale dialog's callbacks and
     * onRequestPermissionsResult read them later. Without the storage permission it either
     * explains and asks on OK, or asks directly; with it, the sound is set at once and the pending
     * request cleared.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex) {

        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial the rationale dialog comes first and the request goes out
            // only on OK; Cancel or dismissing the dialog clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Audio540207.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:

                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {

            // The request code chooses the sound type; any other code sets nothing but still
            // clears the pending fields.
            switch (requestCode) {

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:

                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:

                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:

                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the first grant result is checked because exactly one permission is requested. The
     * pending fields are cleared for every code, granted or not, so a later result cannot reuse a
     * stale track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns from the system write-settings screen. The result code is not read; the permission
     * is re-checked instead. When granted and a request is pending, the flow continues with the
     * storage permission step, so the order is settings, then storage, then setting the sound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                if (permissionRequest != -1 && pendingTrackIndex != -1) {

                    handleRingtonePermission(permissionRequest, pendingTrackIndex);
                }

            } else {

                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then asks to open the system write-settings screen for this package;
     * onActivityResult resumes the flow. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));

                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:

                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * -1 asks for the primary colour from the toolbar theme attribute; when that attribute does
     * not resolve, the earlier primary is kept. The secondary colour starts equal to primary and
     * is replaced by the theme's secondary when the attribute resolves. Then every control is
     * tinted: buttons and texts with primary, shuffle and repeat indicators with secondary.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {

            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {

                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));

                primaryColor = color;
            }

        } else {

            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {

            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId),
                    primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);

        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView) findViewById(R.id.time_total);

        if (timeTotalText != null) {
            timeTotalText.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a list loaded, a valid index, not a live stream,
     * and, for TYPE_RINGTONE only, a phone radio. Each failed check shows a toast. On success
     * SetRingtoneService gets the item, the list's folder and the type; notification and alarm
     * sounds skip the phone check.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                // An invalid index gives null, which leads to the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {

                        boolean okayToDownload = true;

                        if (!hasTelephony()) {

                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                                okayToDownload = false;

                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        if (okayToDownload) {

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        }
                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getTypeLabel(int ringtoneType) {

        int resId = -1;

        switch (ringtoneType) {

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

                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Records the text in statusText even when the view is not found, so it survives recreation.
     * The view lookup is cached until playTrackAt or onStop clears it.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (timeCurrentView == null) {

            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {

            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (timeTotalView == null) {

            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {

            timeTotalView.setText(text);
        }
    }

    /**
     * Creates the adapter on first call and swaps the list into it afterwards, then restores the
     * saved scroll position. With a list and a bound player it handles autoplay: it plays only
     * when the player is stopped, or paused on a different list. Example: autoPlayTrack 3 with the
     * player paused on this same list plays nothing, yet autoPlayTrack still becomes -1.
     */
    private void updateListAdapter() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540207));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isSameQueue = playlist.isSameAs(audioService.getPlaylist());

                boolean doPlay = (audioService.isStopped()
                        || ((audioService.isPaused() && !isSameQueue)));

                if (doPlay) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {

                boolean isSameQueue = playlist.isSameAs(audioService.getPlaylist());

                boolean doPlay = (audioService.isStopped()
                        || ((audioService.isPaused() && !isSameQueue)));

                if (doPlay) {

                    playTrackAt(0);
                }

            } else {

                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {

        if (trackIndex < 0) {

            return;
        }

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves the list scroll and, when a list exists, its player state and current track to this
     * activity's preferences.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Returning to the screen re-checks the manager's saved status: EXPANDED triggers a fresh
     * expansion, SAVED reloads the saved file with a maximum age of 86,400,000 ms, which is 24
     * hours. Other states change nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio540207_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the scroll position from the live dialog view before saving it, so the saved offset
     * matches what is on screen now.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {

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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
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
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected void setContentView() {

        this.setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before any button lookup, saved state is
     * restored before the playlist decision because the maximum age depends on whether track info
     * is being restored, and colours are applied last when every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540207_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own file.
            viewStub.setInflatedId(View.NO_ID);

            // If inflation yields no view the stub is hidden.
            View inflated = viewStub.inflate();

            if (inflated == null) {

                viewStub.setVisibility(View.GONE);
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

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            repeatIndicator.setOnClickListener(this);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);

        this.recyclerView = recyclerView;

        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
        // skip a full layout pass for them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {

            // Filled only once; -1 marks it as not yet set.
            accentColor = AppDefaults.getAppNameId(this);
        }

        boolean isTrackInfoShowing = false;

        Bundle state = savedInstanceState;

        if (state != null) {

            // Both the saved flag and an interrupted lookup count as showing track info for the
            // playlist age chosen below.
            isTrackInfoShowing = state.getBoolean("ShowingTrackInfo");
            trackInfoShowing = isTrackInfoShowing;

            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {

                isTrackInfoShowing = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");

            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {

                setTrackTitle(statusText);
            }

            refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Autoplay is read only on first creation, so recreating the activity after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, the list is either requested from it, for expandable arrays, or
        // built right here from the four resource arrays. If it is already loading or expanding,
        // only the flags are set and its broadcast delivers the list later.
        if (!Audio540207_PlaylistManager.isLoadingOrExpanding(this)) {

            boolean hasTypes = Playlist.isExpandable(this, R.array.Audio540207_track_types,
                    R.array.Audio540207_track_files);

            playlistExpandable = hasTypes;

            if (playlistExpandable) {

                refreshNeeded = true;

                // A cached playlist may be up to a day old unless track info is being restored.
                long maxAgeMillis = (!trackInfoShowing && !isTrackInfoShowing)
                        ? (1000L * 60L * 60L * 24L) : 0;

                startPlaylistLoad(maxAgeMillis);

            } else {

                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Uses the same id expandPlaylist gives its list; shuffle and repeat come from the
                // saved preferences.
                playlistBuilder.id = "Audio540207/playlist_26";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio540207_track_files,
                        R.array.Audio540207_track_titles,
                        R.array.Audio540207_track_descriptions,
                        R.array.Audio540207_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = effectiveShuffleMode();
                tracksBuilder.repeatMode = effectiveRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                updateListAdapter();
            }

        } else {

            // On recreation the flags came from saved state; only a fresh start recomputes them.
            if (savedInstanceState == null) {

                boolean hasTypes = Playlist.isExpandable(this, R.array.Audio540207_track_types,
                        R.array.Audio540207_track_files);

                playlistExpandable = hasTypes;
                refreshNeeded = hasTypes;
            }

            if (Audio540207_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {

            rotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady may apply others
        // later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Re-finds the seek bar on each call, because onStop clears it. When the player holds this
     * list it enables the bar, sets its maximum to the duration, fills the times, starts the
     * once-a-second loop while playing and attaches the seek listener. Otherwise it resets bar,
     * times, buttons and title to the idle state and repaints the rows.
     */
    private void updatePlaybackControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the player only when there is no cached view or the
                    // shown text is null or no_track, so a text delivered by broadcast is not
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 from the player means unknown; the bar then sits at 0 and the time reads
                    // 0:00, and a -1 duration likewise reads 0:00.
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {

                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {

                        setTotalTimeText(TimeFormatter.format(duration));

                    } else {

                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {

                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, and only when this list is the one in the player;
                        // otherwise the text still follows the drag but the player is left alone.
                        if (fromUser && audioService != null) {

                            if (isCurrentPlaylistPlaying()) {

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

            } else {

                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String title = getString(R.string.no_track);
                setTrackTitle(title);

                stopTitleBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Marks the track current in the activity's list, then, when the adapter yields an item and
     * the player is bound, hands the whole list to the player with startIndex 0 and auto-resume
     * off, and sends the play action with TRACK_INDEX. Without a bound player nothing plays.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (playlistAdapter != null)
                ? playlistAdapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Class<? extends AudioService> serviceClass = audioService.getClass();

            Context context = this;
            String action = audioService.getPlayAction();

            final Intent intent = new Intent(action, null, context, serviceClass);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clears the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the player connection is gone, the same play intent is used to bind again and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {

                serviceBinding = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {

                updatePlaybackControls();
            }
        }
    }

    /**
     * True whenever the player holds a list the same as this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {

        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Registers an empty list carrying the id, source, modes and owner as the manager's current
     * list, then sends EXPAND with the four resource array ids and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the result afterwards. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spin runs until then.
     */
    private void expandPlaylist() {

        Context context = getApplicationContext();
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.EXPAND",
                null, context, Audio540207_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.id = "Audio540207/playlist_26";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = effectiveShuffleMode();
        playlistBuilder.repeatMode = effectiveRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio540207_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540207_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540207_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540207_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540207_track_types);

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540207_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * One shared file for shuffle and repeat; the list scroll instead uses getPreferences, a file
     * keyed to this activity's class.
     */
    private SharedPreferences getAudioPreferences() {

        String name = "com.velvino.lguklaprojectoffln.AudioActivity";

        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Picks the saved repeat preference first, then the list's mode, then the player's, and
     * finally OFF.
     */
    private Playlist.RepeatMode effectiveRepeatMode() {

        Playlist.RepeatMode repeatMode = savedRepeatMode();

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

    private Playlist.ShuffleMode effectiveShuffleMode() {

        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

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

    /**
     * The stored string must be a RepeatMode constant name, as valueOf throws otherwise;
     * setRepeatMode writes only such names. An absent key reads as OFF.
     */
    private Playlist.RepeatMode savedRepeatMode() {

        SharedPreferences preferences = getAudioPreferences();

        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rule for the shuffle key PLAYLIST_MODE, which defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode savedShuffleMode() {

        SharedPreferences preferences = getAudioPreferences();

        return (preferences != null)
                ? Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Asks the manager to read Audio540207_playlist.json with the given maximum age. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {

        Context context = this;
        String action = "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.LOAD";

        Intent intent = new Intent(action, null, context, Audio540207_PlaylistManager.class);

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540207_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Below API 23 there is no write-settings permission to check, so the answer is true.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {

            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {

        // mounted is the value of Environment.MEDIA_MOUNTED, meaning shared storage is readable
        // and writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Scrolls to the saved first row, or row 0 when none was saved.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {

            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, for example with an empty list or a row
     * taller than the view, becomes 0. The list's player state name and current index are stored
     * with it in one synchronous commit.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION) {

                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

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
     * Refreshes the player type, binds the player with the START action unless a bind is done or
     * under way, binds the cache service, registers three local receivers only when none is
     * registered yet, and refreshes the controls last.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Context context = this;
            String action = "com.velvino.lguklaprojectoffln.audio.action.START";

            Intent intent = new Intent(action, null, context, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Stores bindService's result, so a failed bind leaves the flag false and onStop will not
        // unbind.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            AudioServiceReceiver receiver = new AudioServiceReceiver();

            audioServiceReceiver = receiver;

            if (receiver != null) {

                LocalBroadcastManager broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            SetRingtoneReceiver receiver = new SetRingtoneReceiver();

            ringtoneReceiver = receiver;

            if (receiver != null) {

                LocalBroadcastManager broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();

            playlistReceiver = receiver;

            if (receiver != null) {

                LocalBroadcastManager broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(receiver, intentFilter);
            }
        }

        updatePlaybackControls();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then tears down
     * in the reverse of onStart: cancel the cache sync, unbind both services, unregister the
     * receivers, stop the blink, drop cached views so the next start looks them up again, and stop
     * the spin.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable) {

            if (!Audio540207_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An issued bind is unbound even if it has not connected yet, and both flags are cleared
        // together.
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

        stopTitleBlink();

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any info lookup with interruption and drops the player reference before the base
     * class's teardown.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {

            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Connection to the player. On connect it stores the service, refreshes the controls, starts
     * the blink if this list is paused, reconciles which list object both sides use, handles
     * autoplay, and repaints the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the bound flag drops; the service object stays referenced until onDestroy
            // clears it.
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;

            Object serviceObject = binder.serviceRef.get();

            audioService = (AudioService) serviceObject;

            serviceBound = true;

            updatePlaybackControls();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinker != null) {

                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {

                // If the player already holds a nonempty list the same as this one, the activity
                // adopts the player's instance so both share one order and current index, and the
                // adapter switches to it. If the player's list is null or empty, it receives this
                // activity's list.
                Playlist playerPlaylist = audioService.getPlaylist();

                if (playerPlaylist != null && playerPlaylist.size() != 0) {

                    boolean changed = playlist.isSameAs(playerPlaylist);

                    if (changed) {

                        playlist = playerPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(playerPlaylist);
                        }
                    }

                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack plays only when the player is stopped or paused on another list,
                // and is consumed either way; a pending autoplay starts track 0 without that
                // check.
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

            updateShuffleIndicator(effectiveShuffleMode());
            updateRepeatIndicator(effectiveRepeatMode());
        }
    };

    // Hands the service the newly loaded playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {

                Playlist.prepare();

                if (audioPlaylist != newPlaylist) {

                    // When the lists are not the same playlist, the service belongs to another
                    // playlist. It is left untouched and returns before setPlaylist.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {

                        return;
                    }

                    // Finds where the player's current track sits in the new list. If the old
                    // index is -1 or points at a different item than the player's, the item is
                    // looked up by equality, then by uri. Example: the player's item is at index 2
                    // in the old list and 5 in the new one, so the new index becomes 5; not found
                    // gives -1, which fails isValidIndex and leaves the new list's index
                    // unchanged.
                    int trackIndex = audioPlaylist.getCurrentIndex();

                    if (trackIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {

                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }

                        } else {

                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {

                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Runs even when the service already holds the new list, so the new list always
                // reports the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Even when the player had no list, it receives the new one here with startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The track info steps of the listener and fallback helpers: the finished task is forgotten, the dialog
     * opens scrolled to the top, and no item is pending any more.
     */
    void clearPendingTask() {
        pendingTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Clears the pending state right away, then posts the dialog work through handler, which runs
     * on the main thread, so callers on any thread may use it. empty() is compared by identity, as
     * the marker for no data. Artist, album and year are blanked, so only title, stream status and
     * description rows can show.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo result) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);

                    String infoText = "";

                    if ((result != null) && (result != StreamInfo.empty())) {

                        String info = "";
                        String newLine = System.getProperty("line.separator");

                        String station = result.getSongTitle();

                        // A nonempty song title is added under the item title after two line
                        // breaks, giving the station name, a blank line, then the song.
                        trackInfoTitle = (station.length() > 0)
                                ? (item.title + newLine + newLine + station) : item.title;

                        // A nonzero status reads online and zero offline; listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        String status = (result.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        info += status + newLine;

                        info += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newLine;

                        info += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;

                        info += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;

                        info += getString(R.string.metadata_bitrate, result.bitrate);

                        infoText = info;

                    } else {

                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    // trackInfoShowing is set before showDialog so onPrepareDialog fills the
                    // views.
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The manager reads the list from its static current-list slot, so it is set before the SAVE
     * intent goes out; onStop and PLAYLIST_LOADED both call this.
     */
    private void savePlaylist() {

        Context context = this;
        String action = "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.action.SAVE";

        Intent intent = new Intent(action, null, context, Audio540207_PlaylistManager.class);

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540207_playlist.json");

        Audio540207_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Views without an id are ignored. Each control becomes an intent to the player, except prev
     * and next when another list is playing: those only move this list's current index and repaint
     * the rows without starting playback.
     */
    @Override
    public void onClick(View view) {

        int viewId = (view != null) ? view.getId() : 0;

        if (viewId != 0) {

            Intent intent = null;

            // Play hands this list to the player and starts it at the list's current index, 0 when
            // no list exists.
            if (viewId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Context context = this;
                    String action = audioService.getPlayAction();

                    intent = new Intent(action, null, context, audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

            } else if (viewId == R.id.prev) {

                if (isCurrentPlaylistPlaying()) {

                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                } else {

                    if (playlist != null) {

                        playlist.previous();

                        RecyclerView recyclerView = this.recyclerView;

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if (viewId == R.id.next) {

                if (isCurrentPlaylistPlaying()) {

                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                } else {

                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView recyclerView = this.recyclerView;

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {

                if (effectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = effectiveRepeatMode();

                switch (repeatMode) {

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
                }
            }
        }
    }

    /**
     * With a menu item it expands the item's action view; without one it records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {

        boolean isRefreshMenuItemNull = (refreshMenuItem == null);

        if (!isRefreshMenuItemNull) {

            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshSpinning = isRefreshMenuItemNull;
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A primary of -1 means no swatch, so the control bar keeps its background. The secondary
     * value is passed on as the primary to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {

        if (primaryColor != -1) {

            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {

                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * Forces the time visible because the blink may stop halfway in its invisible phase; nothing
     * happens before the view has been found.
     */
    private void stopTitleBlink() {

        if (blinker != null && timeCurrentView != null) {

            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        Context context = this;

        new AlertDialog.Builder(context)
                .setMessage(title)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * onCreateItemContextMenu stores the track index as the item id and the action as the group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean result = false;

        int groupId = -1;
        int itemId = menuItem.getItemId();

        // Item id -1 goes straight to the base class.
        if (itemId != -1) {

            groupId = menuItem.getGroupId();

            Intent intent = null;

            switch (groupId) {

                // Groups 1 to 3 set a sound: without the write-settings right the system screen
                // comes first, otherwise the storage permission step, which then sets the sound.
                case 1: {

                    result = true;

                    if (ringtoneEnabled) {

                        int trackIndex = itemId;
                        boolean canWrite = canWriteSettings();

                        if (canWrite) {

                            handleRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE,
                                    trackIndex);

                        } else {

                            requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE,
                                    trackIndex);
                        }
                    }

                    break;
                }

                case 2: {

                    result = true;

                    if (notificationEnabled) {

                        int trackIndex = itemId;
                        boolean canWrite = canWriteSettings();

                        if (canWrite) {

                            handleRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION,
                                    trackIndex);
                        } else {

                            requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION,
                                    trackIndex);
                        }
                    }

                    break;
                }

                case 3: {

                    result = true;

                    if (alarmEnabled) {

                        int trackIndex = itemId;
                        boolean canWrite = canWriteSettings();

                        if (canWrite) {

                            handleRingtonePermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM,
                                    trackIndex);

                        } else {

                            requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM,
                                    trackIndex);
                        }
                    }

                    break;
                }

                case 4: {

                    result = true;

                    // Group 4 shares formatTrackLabel text, or listening_to with the app name when
                    // the label is empty.
                    if (shareEnabled) {

                        if (playlist != null) {

                            AudioItem item = playlist.getItem(itemId);

                            if (item != null) {

                                final String infoText;
                                infoText = formatTrackLabel(item);

                                String text = (infoText.length() == 0)
                                        ? getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, accentColor)) : infoText;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        } else {

                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {

                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Group 6 stores the item and shows the progress dialog; onPrepareDialog then
                // starts the lookup.
                case 6: {

                    result = true;

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {

                            pendingItem = item;

                            showDialog(3);
                        }
                    }

                    break;
                }

                // Group 11 downloads a track and plays it later. The pending play intent carries
                // the track, list id, manager prefix, optional title, and a nested pending intent
                // that reloads the saved list. Each PendingIntent gets its own request code from
                // RequestCodes.next, since with flags 0 an equal intent under the same code
                // returns the existing PendingIntent with its old extras.
                case 11: {

                    result = true;

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;

                            String title = item.title;

                            Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {

                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio540207_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {

                                playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio540207_PlaylistManager.createLoadIntent(
                                    this, "Audio540207_playlist.json");

                            PendingIntent loadIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadPlaylistIntent, 0);

                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                    loadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (pendingIntent != null) {

                                // A bound cache service gets the request directly, with autoplay
                                // false and caching on; otherwise a DOWNLOAD intent carrying the
                                // same pending intent starts the cache service.
                                if (cacheService != null) {

                                    String uri = item.uri;

                                    boolean autoplay = false;
                                    boolean cacheIt = true;

                                    cacheService.requestDownload(uri, autoplay, cacheIt, pendingIntent);

                                } else {

                                    Intent downloadIntent = new Intent(
                                            "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                            item.uri);
                                    downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Group 12 downloads without playing; live streams and non-downloadable items are
                // skipped.
                case 12: {

                    result = true;

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.downloadFile(item.uri);

                            } else {

                                Intent downloadIntent = new Intent(
                                        "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY",
                                        false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                // Group 13 cancels a download only through a bound cache service.
                case 13: {

                    result = true;

                    if (playlist != null && cacheService != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {

                            cacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both play the track at the chosen index.
                case 14: {

                    result = true;

                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: {

                    result = true;

                    playTrackAt(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Groups 16 and 17 act only when this list is in the player and the item is its
                // current track.
                case 16: {

                    result = true;

                    if (audioService != null
                            && (playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)))) {

                        // startIndex 0 and auto-resume off are set before pausing or stopping, as
                        // before every play request in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                }

                case 17: {

                    result = true;

                    if (audioService != null
                            && (playlist != null && (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)))) {

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                }

                // Group 18 restarts a track: the current one seeks to 0 and its saved progress is
                // cleared; for any other item only the saved progress is cleared, and only through
                // a bound cache service. Rows repaint when anything changed.
                case 18: {

                    result = true;

                    boolean needRefresh = false;

                    if (audioService != null && playlist != null) {

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {

                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }

                            needRefresh = true;

                        } else if (cacheService != null) {

                            cacheService.setItemProgress(playlist.getUri(itemId), 0);

                            needRefresh = true;
                        }

                        if (needRefresh) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Group 19 deletes the cached file, through the bound service or a DELETE intent.
                case 19: {

                    result = true;

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {

                            if (cacheService != null) {

                                cacheService.deleteCached(item.uri);

                            } else {

                                Intent deleteIntent = new Intent(
                                        "com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                        item.uri);

                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                default: {

                    result = super.onContextItemSelected(menuItem);
                }
            }

        } else {

            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Builds the long-press menu for a valid index only. Each entry's item id is the track index
     * and its group id the action, which onContextItemSelected reads back. The info entry and the
     * track title header need a non-null item; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {

                String title = item.title;

                contextMenu.setHeaderTitle(title);

                int groupId = 6;

                int itemId = trackIndex;

                int titleId = R.string.audio_context_menu_track_info;

                MenuItem menuItem = contextMenu.add(groupId, itemId, 0, titleId);

            } else {

                int itemId = R.string.audio_context_menu_title;

                contextMenu.setHeaderTitle(itemId);
            }

            if (ringtoneEnabled && hasTelephony()) {

                int groupId = 1;
                int itemId = trackIndex;
                int titleId = R.string.audio_context_menu_ringtone;
                MenuItem menuItem = contextMenu.add(groupId, itemId, 0, titleId);
            }

            if (notificationEnabled) {

                int groupId = 2;
                int itemId = trackIndex;
                int titleId = R.string.audio_context_menu_notification_sound;
                MenuItem menuItem = contextMenu.add(groupId, itemId, 0, titleId);
            }

            if (alarmEnabled) {

                int groupId = 3;
                int itemId = trackIndex;
                int titleId = R.string.audio_context_menu_alarm_sound;
                MenuItem menuItem = contextMenu.add(groupId, itemId, 0, titleId);
            }

            if (shareEnabled) {

                int groupId = 4;
                int itemId = trackIndex;
                int titleId = R.string.audio_context_menu_share;
                MenuItem menuItem = contextMenu.add(groupId, itemId, 0, titleId);
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {

        boolean result = true;

        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {

            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE keeps the current icon and
     * tints it primary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {

            int color = secondaryColor;

            switch (mode) {

                case SEQUENTIAL:

                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:

                    color = primaryColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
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
     * Handles the manager's answers. LOADED and EXPANDED replace the list, re-apply the saved
     * modes, sync the player, repaint, and re-hand the list to a player that was following this
     * screen. LOADED also saves and refreshes controls; EXPANDED stops the spin. NOT_LOADED falls
     * back to expanding; ERROR stops the spin only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean inControl = true;
                // Since && binds tighter than ||, the player is out of control when unbound, or
                // when it holds a list not the same as the old one. A player with no list counts
                // as in control. This is decided before the list is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    inControl = false;
                }
                // Modes are read before replacing the list, so a list loaded from file takes the
                // screen's modes, not its own.
                Playlist.RepeatMode mode = effectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = effectiveShuffleMode();
                Playlist newPlaylist = Audio540207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIndicator(effectiveShuffleMode());
                    updateRepeatIndicator(effectiveRepeatMode());
                    // The loaded list is saved again right after the modes are applied.
                    savePlaylist();
                    if (inControl) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Controls are refreshed and, if this list is paused in the player, the blink
                    // restarts.
                    updatePlaybackControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio540207.this.expandPlaylist();
                return;
            }
            if ("com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean inControl = true;
                // Same control test as for LOADED, evaluated before the list changes.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    inControl = false;
                }
                Playlist.RepeatMode mode = effectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = effectiveShuffleMode();
                Playlist newPlaylist = Audio540207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIndicator(effectiveShuffleMode());
                    updateRepeatIndicator(effectiveRepeatMode());
                    if (inControl) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spin stops even when the manager had no list to deliver.
                Audio540207.this.stopRefreshAnimation();
                return;
            }
            if (!"com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.velvino.lguklaprojectoffln.Audio540207.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        Audio540207.this.stopRefreshAnimation();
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
     * Ignores every player broadcast while the player holds another list, so playback started
     * elsewhere does not change these controls. State changes update buttons, title, time and
     * blink and repaint rows; position and now-playing broadcasts update their views; ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // STATE must be present and name a PlaybackState constant; valueOf throws for null
                // or unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player clears a real title but leaves the no_track text as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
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
                // Rows are repainted after every state change so each row's state follows the
                // player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text arriving while the player is stopped and a real
                // title is shown is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Of the last two actions only ERROR has an effect, replacing the title with its
            // message when one is present.
            if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose list and services the background loop reads.
         */
        Audio540207 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean madeChanges = false;

            if (currentPlaylist != null && activity.cacheService != null) {

                // allowStorageAccess decides whether cached files may be checked on disk, and
                // startQueuedItems whether queued downloads may start; both come from
                // NetworkState.
                boolean allowStorageAccess = NetworkState.canUseCache();
                boolean startQueuedItems = NetworkState.canDownload();

                if (activity.audioService != null) {

                    boolean isCurrentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another list is playing, AudioItem.empty() stands in as the current
                    // item so no item counts as current.
                    AudioItem currentItem = isCurrentPlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {

                        AudioItem item = activity.playlist.getItem(itemIndex);

                        if (item != null) {

                            String uri = item.uri;

                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A complete entry loses its flag when storage may not be used or
                                // the file is gone. A DOWNLOADED entry becomes complete when the
                                // file exists, otherwise its state drops to NONE.
                                if (cacheItem.complete) {

                                    if (!(allowStorageAccess && activity.cachedFileExists(uri))) {

                                        activity.cacheService.setItemComplete(uri, false);

                                        madeChanges = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (allowStorageAccess && activity.cachedFileExists(uri)) {

                                        activity.cacheService.setItemComplete(uri, true);

                                    } else {

                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    madeChanges = true;
                                }

                                // QUEUED entries start downloading when allowed. PLAYING or
                                // STREAMING entries that are not the player's current item become
                                // STOPPED.
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                if (startQueuedItems && cacheItemState == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        activity.cacheService.downloadFile(item.uri);
                                    }

                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylistPlaying || !isCurrentItem)) {

                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

                                    madeChanges = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other player state it is
                            // skipped.
                            if (isCurrentPlaylistPlaying && isCurrentItem) {

                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {

                                    cacheService = activity.cacheService;

                                    newState = (activity.audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;

                                } else {

                                    if (!activity.audioService.isPaused()) {

                                        continue;
                                    }

                                    cacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setItemState(uri, newState);

                                madeChanges = true;
                            }
                        }
                    }

                } else {

                    // Without a player only the completion checks run.
                    int numTracks = activity.playlist.size();

                    for (int trackIndex = 0;
                         trackIndex < numTracks && (!isCancelled()); trackIndex++) {

                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null) {

                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.complete) {

                                    if (allowStorageAccess && activity.cachedFileExists(uri)) {

                                        continue;
                                    }

                                    activity.cacheService.setItemComplete(uri, false);

                                } else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

                                        continue;
                                    }

                                    if (allowStorageAccess && activity.cachedFileExists(uri)) {

                                        activity.cacheService.setItemComplete(uri, true);

                                    } else {

                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                madeChanges = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService cacheService = activity.cacheService;
            }

            // Returns whether any entry changed, autoboxed to Boolean for onPostExecute.
            return madeChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean didMakeChanges = (Boolean) result;

            // Rows repaint only when the task was not cancelled and something changed.
            if (!isCancelled() && didMakeChanges
                    && activity.recyclerView != null) {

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
