/*
 * Runs an audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar, shuffle
 * and repeat toggles, and per-track context actions for ringtones, sharing, track info and
 * caching. The playlist is either built straight from resource arrays or loaded and expanded by
 * the Audio540192_PlaylistManager service, which reports back through local broadcasts and hands
 * the result over through its static current-playlist slot. onStart binds AudioService and
 * AudioCacheService and registers three broadcast receivers, and onStop undoes all of it, so every
 * service field may be null outside that window. Playback itself happens in AudioService, which
 * this activity drives with start-service intents and whose state broadcasts update the controls.
 * Shuffle and repeat choices are kept in shared preferences, and they win over whatever a playlist
 * or the service holds.
 */
package com.velvino.lguklaprojectoffln;

import android.Manifest;
import android.app.AlarmManager;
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
import java.lang.ref.WeakReference;

public class Audio540192 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key each time the base class needs to know whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * Left at -1 until onCreate resolves it through AppDefaults.getAppNameId; later passed to
     * AppDefaults.getAppName to build the share text used when no track label can be made.
     */
    int contentSource = -1;
    /**
     * The ringtone, notification or alarm request that is in flight, carried across the
     * write-settings screen, the rationale dialog and the runtime permission prompt. It holds one
     * of the REQUEST_ codes, and -1 means nothing is pending. Both this field and
     * pendingTrackIndex are always set and cleared together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM; // this will be replaced with the default right away

    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the visible
     * message instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * primaryTint colors the transport buttons, the title and the times, and marks an indicator
     * that is switched on. secondaryTint marks indicators that are off. applyToolbarColors
     * overwrites both, but when the toolbar theme attribute resolves to 0 and no tint is passed
     * in, the initial value stays.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Mirrors the last text given to setTrackTitle, even while the view is missing. It is saved
     * across recreation and compared with R.string.no_track to decide whether an incoming title
     * should replace the current one.
     */
    private String statusText;

    //// BOUND SERVICE (AUDIO PLAYER) ////
    private AudioService audioService;
    /**
     * A non-null receiver field means that receiver is registered. onStart only registers when the
     * field is null, and onStop unregisters and nulls it, so each receiver is registered at most
     * once per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;

    //// BROADCAST MANAGER ////
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * twice. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    //// BOUND CACHE SERVICE ////
    private AudioCacheService audioCacheService;
    /**
     * Holds the boolean that bindService returned, and onServiceConnected sets it again; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound = false;

    ///// CACHE SYNC TASK ////
    private CacheSyncTask cacheSyncTask;

    //// RINGTONE SERVICE ////
    private SetRingtoneReceiver ringtoneReceiver;

    //// PLAYLIST LOADER ////
    private PlaylistManagerReceiver playlistReceiver;

    //// TRACK INFO DIALOG ////
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it from the
     * live view, onCreate restores it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The texts that fill dialog 2. For each of artist, album, year, trackInfoShoutcast and
     * description, onPrepareDialog hides the heading, divider and text when the string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; it is non-null while the progress dialog is up. It is
     * saved as a parcelable, so after recreation onCreate marks the info dialog as being restored
     * and onPrepareDialog starts a fresh fetch.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Saved and restored under the "LastBad7Html" key and compared with a stream uri by
     * isNewErrorHtml before a live-stream info fetch is started.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource track list has entries that the playlist manager has to expand. It
     * decides whether the refresh action is kept, whether onRestart reloads, and whether onStop
     * saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on a fresh launch only.
     * It is consumed, by being reset to -1, the first time both the playlist and the bound service
     * are available.
     */
    private int autoPlayTrack = -1;

    //// OPTIONS MENU ACTION ////
    private boolean retainingInstance;

    ////// MAIN LIST ///////
    protected RecyclerView trackList;
    /**
     * Used by saveListPosition and restoreListPosition to store and reapply the first fully
     * visible row.
     */
    protected LinearLayoutManager trackLayoutManager;

    //// REFRESH ACTION ////
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu then starts the spinner, and the flag is saved so a recreation does not
     * lose it.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null,
     * which turns startRefreshAnimation into only setting a flag.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;

    //// PLAYLIST ////
    private Playlist playlist;

    //// DELAYED TASKS ////
    private CacheRequest pendingPlaylistTask;

    /**
     * View lookups are cached lazily. onStop and playTrack null trackTitleView, and onStop nulls
     * seekBar, so the next access looks the view up again; a null seekBar also ends the
     * progressUpdater loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Switches for the context-menu actions and the share toolbar action. onCreateItemContextMenu
     * adds an entry only when its switch is on, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * The first three codes have two jobs: they are the "type" stored in pendingPermissionType and
     * the request code passed to requestPermissions, so onRequestPermissionsResult can map a
     * result straight back to a ringtone type. Context-menu groups 1 to 3 map onto them.
     */
    private static final int REQUEST_STORAGE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * A dialog id, not a request code: the progress dialog shown while track info loads. Dialog id
     * 2 is the info dialog itself. It shares the value 3 with REQUEST_ALARM, but the two are used
     * in separate id spaces.
     */
    private static final int INFO_TASK_INTENT = 3;

    //// BLINK TIMER ////
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible, making it blink while
     * playback is paused. stopBlinking stops the timer and forces the text visible, so it never
     * stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that builds the activity. Info-task results and their fallbacks post
     * their dialog steps through it.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and the elapsed time, then posts itself again one second later for as
     * long as the service reports playing. It stops by itself when playback stops, when the
     * service is gone, or when onStop has nulled seekBar. A position of -1 means the service has
     * none, and the text then reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int positionMS = audioService.getPosition();
            if (positionMS != -1) {
                seekBar.setProgress(positionMS);
                setCurrentTimeText(TimeFormatter.format(positionMS));
            } else {
                seekBar.setProgress(positionMS);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    /**
     * Builds the share text. For example, title "Song", album "A", no artist, year "2001" gives
     * "Song (A, 2001)". A URL track adds " " and its uri. With no title the uri alone is used, and
     * a null track gives "". A non-empty result is wrapped in R.string.listening_to.
     */
    private String formatTrackLabel(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }

                text = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return text;
    }

    /**
     * A negative position, for example an adapter's "no position", is ignored. Any other value
     * starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return; // nothing to do
        }
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action, and its item id carries the track position;
     * onContextItemSelected switches on the group and uses the item id as the index. The info
     * entry (group 6) is added only when the item exists, and the ringtone entry only when the
     * device has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneSupport()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540192_activity_title);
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

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml. While lastErrorHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewErrorHtml(String currentHtml) {
        return (currentHtml != null && !currentHtml.equals(lastErrorHtml));
    }

    /**
     * A tintColor of -1 means "take the primary color from the toolbar theme"; onCreate passes -1
     * and onToolbarSwatchReady passes the swatch's text color. secondaryTint starts as a copy of
     * primaryTint and is then derived from it through the theme. Play, pause, prev, next, the
     * title and both times get the primary color, and the shuffle and repeat indicators get the
     * secondary one.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            primaryTint = tintColor; // a tint color was specified
        }
        secondaryTint = primaryTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryTint);
        }
    }

    /**
     * Before API 23 (M) system settings can be written without a runtime grant, so the
     * write-settings step is skipped there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Values 1 and 2 are RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, which setRingtone
     * passes in. Any value other than those two and TYPE_ALARM throws IllegalArgumentException, so
     * callers have to pass one of the RingtoneManager types, not a REQUEST_ code.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * When no TelephonyManager is available, phone support is assumed. Otherwise only
     * PHONE_TYPE_NONE counts as no phone. The result hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // we don't know so assume it's true
            return true;
        }
        int type = tm.getPhoneType();

        // if it's TelephonyManager.PHONE_TYPE_NONE then there is no mobile support on this device
        return (type != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy of this screen's playlist with
     * the given maximum age. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylistIfStale(long maxAgeInMillis) {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.action.LOAD", null, this, Audio540192_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540192_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Called on return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the pending request moves on to
     * the storage-permission step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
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
     * Play hands this playlist to the service and starts the play action at the playlist's current
     * index, or at 0 when there is no playlist. Prev and next go to the service only while it is
     * on this playlist. Otherwise they move only the local playlist cursor and redraw the list,
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play: {
                if (audioService == null) {
                    break;
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
            }
            case R.id.pause: {
                if (audioService == null) {
                    break;
                } else {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
            }
            case R.id.stop: {
                if (audioService == null) {
                    break;
                } else {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
            }
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
            // getShuffleMode, so the saved preference decides which one is "current".
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the mode
            // chosen.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        } // end switch
    }

    /**
     * The item id is the track index set by onCreateItemContextMenu, and an id of -1 goes to the
     * base class. Groups 1 to 3 run a chain: write-settings access first, then storage permission,
     * then setRingtone. Only the auto-play download and the play groups set logEvent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        String title;

        boolean logEvent = false;

        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // When settings are already writable, the chain goes straight to the storage check.
            // Otherwise the pending type and index are stored and the write-settings dialog is
            // shown.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_STORAGE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE, id);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, id);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, id);
                    }
                }
                break;
            // Sharing uses formatTrackLabel. If that yields an empty string, for example a track
            // with neither title nor uri, the text falls back to the listening_to string filled
            // with the app name.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            title = formatTrackLabel(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppDefaults.getAppName(this, contentSource));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the track and shows the progress dialog. onPrepareDialog for INFO_TASK_INTENT
            // then picks the fetch task, and the result ends in showTrackInfoDialog.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        pendingInfoItem = track;
                        showDialog(INFO_TASK_INTENT);
                    }
                }
                break;
            case 11:
                // download the track and play it as soon as it is ready
                if (playlist != null) {
                    // Only downloadable, non-live tracks qualify. A PLAY PendingIntent for this
                    // track carries the playlist id, the manager prefix and a second PendingIntent
                    // that reloads the playlist, and the cache service is given it to fire when
                    // the download finishes. RequestCodes.next() is called separately for each
                    // PendingIntent, so each one can get its own request code and the load and
                    // play intents are not merged into one.
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540192_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio540192_PlaylistManager.createLoadIntent(this, "Audio540192_playlist.json");
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the request is made directly. Otherwise
                            // a DOWNLOAD intent with the same uri, autoplay flag and PendingIntent
                            // starts the service, so the download goes ahead either way.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without auto-play, done the same way: a direct call when the cache
                // service is bound, a DOWNLOAD intent otherwise.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", track.uri);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; when it is not bound, the selection
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                logEvent = true;
                break;
            case 16:
                // Pauses only when the chosen row is the current track of the playlist the service
                // is playing. Auto-resume is turned off first, so the service does not restart on
                // its own.
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentItem && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentItem && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Rewinds the saved progress to 0. For the track now playing, the player also
                // seeks to 0. For any other track only the cache record is reset, and that needs
                // the bound cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentItem && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter a = trackList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, either directly or by starting the cache service with a
                // DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        } // end switch

        if (logEvent) {
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
        return true; // event handled
    }

    /**
     * The music controls and the RecyclerView are set up before the saved state and the playlist
     * are handled, because refreshPlaylistView needs trackList and the stored modes are read while
     * the playlist is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        ////////// SETUP ACTION BAR ///////////
        setToolbarTitle(R.string.Audio540192_activity_title);

        ////////// SETUP MUSIC CONTROLS ////////////
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // An inflated id of View.NO_ID makes the inflated controls keep the id from their own
        // layout. If inflation yields nothing, the stub is hidden.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        //// MAIN LIST ///////
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The adapter is not created here. refreshPlaylistView creates it once a playlist exists,
        // or as soon as the playlist is built below.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (contentSource == -1) {
            contentSource = AppDefaults.getAppNameId(this);
        }

        //// RESTORE STATE ////
        boolean restoringTrackInfo;
        // Restores the track-info dialog state, the status text and the refresh and expand flags.
        // A saved pending info item means a fetch was cut off, so restoringTrackInfo becomes true
        // even when the dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch. After recreation it would start
        // playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is not already loading, an expandable list is requested through the
        // stale-load path, and a plain list is built at once from the four resource arrays with
        // the saved modes.
        if (!Audio540192_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540192_track_types, R.array.Audio540192_track_files);
            if (playlistExpandable) {
                // we have some items to expand
                needRefreshAction = true;
                // On a normal launch the saved copy may be up to 24 * INTERVAL_HOUR old, which is
                // 86,400,000 ms. While track info is shown or being restored, a maximum age of 0
                // is passed instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo ? 24 * AlarmManager.INTERVAL_HOUR : 0);
                loadPlaylistIfStale(maxAge);
            } else {
                // all items are playable
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio540192/playlist_15";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio540192_track_files, R.array.Audio540192_track_titles, R.array.Audio540192_track_descriptions, R.array.Audio540192_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, and its result will arrive through
            // PlaylistManagerReceiver. Only a fresh launch recomputes the expandable flag, and the
            // spinner is restarted if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540192_track_types, R.array.Audio540192_track_files);
                needRefreshAction = (playlistExpandable);
            }
            if (Audio540192_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Queries the default display for its current rotation and stores it in displayRotation;
        // the window manager service is cast without a null check.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, and its OK and cancel handlers clear showingTrackInfo.
     * INFO_TASK_INTENT is an indeterminate progress dialog. Its cancel handler cancels the running
     * task, clears the pending item and removes the dialog; it does nothing when no task is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id){
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                        ;
                break;
            case INFO_TASK_INTENT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(INFO_TASK_INTENT);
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
     * refreshMenuItem is captured here, because the menu is created after onCreate. A spinner
     * requested earlier, with startProgressWhenReady set, starts only now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch that is still running, so its listener does not come back to a
     * destroyed activity, and drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text and skips the no_track placeholder; a remote
     * track adds its uri. When the service has no track, the label comes from formatTrackLabel on
     * the playlist's current item. If all of that is empty, the text names the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean isHandled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = formatTrackLabel(currentItem);
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppDefaults.getAppName(this, contentSource));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                isHandled = true;
                break;
            }
            // The shuffle entries leave isHandled false, so after the mode change the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            default:
                break;
        }
        return (isHandled) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so restoreListPosition
     * opens at the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 each optional row is shown, with
     * its heading and divider, only when its text is non-empty. For INFO_TASK_INTENT this is where
     * the info fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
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
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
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
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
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
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted because the view has not been laid out yet while the
                    // dialog is prepared. Posting runs it after layout, so the saved offset can be
                    // reached.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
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
        } else if (id == INFO_TASK_INTENT) {
            // Live streams get a stream-info fetch only when isNewErrorHtml accepts their uri;
            // otherwise the dialog is shown at once with StreamInfo.empty(). Other items read
            // their metadata from an asset or from the network through a TrackInfoListener.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio540192_StreamInfoListener(this, item));
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;

                    TrackInfoListener listener = new Audio540192_TrackInfoListener(this, item);
                    // Asset names are relative to the playlist folder. With folder "audio" and uri
                    // "a.mp3" the opened file is "audio/a.mp3"; with a null or empty folder it is
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.infoTask = task;
                        try {
                            String name = item.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio540192_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the progress dialog is removed
                // on the next message-loop pass and the user is told.
                if (this.handler != null) {
                    this.handler.post(new Audio540192_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu sub;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int order = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = sub.findItem(order);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int loop = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        loop = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        loop = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(loop);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the REQUEST_ type stored earlier, so each case maps it to its
     * RingtoneManager type. An empty result array, meaning the request was cancelled, does
     * nothing. The pending pair is cleared in every case, after setRingtone has read the index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs only for expandable lists. An EXPANDED status starts a new expansion, and a SAVED
     * status reloads the saved copy if it is more than 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio540192_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * AlarmManager.INTERVAL_HOUR);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise no offset
     * is written, and onCreate restores 0 as the default.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem pendingItem = this.pendingInfoItem;
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to AudioService
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start in which it is not already bound, and the
        // bindService result becomes the flag.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter;
        // All three receivers go through the local broadcast manager, so they get only broadcasts
        // sent inside this app. Each filter lists the actions its receiver checks.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Run before the service connects, so the controls first show the disabled "no track"
        // state; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * unbinds both services and unregisters the receivers. Nulling seekBar ends the
     * progressUpdater loop and makes updatePlaybackUi look the view up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio540192_PlaylistManager.isSaving(this)) {
            savePlaylistService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();

    }

    /**
     * A background of -1 leaves the control bar color unchanged, while the text color always goes
     * to applyToolbarColors, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        //// MUSIC CONTROLS ////
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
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
        //// SET XML LAYOUT FOR THIS ACTIVITY ////
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist. It then restores the
     * scroll position and starts any auto-play that is pending. Auto-play needs both the playlist
     * and the service, and it starts a track only if the service is stopped, or paused on some
     * other playlist, so a paused track of this list is not replaced.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return; // the view has not been created yet!
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540192));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // With autoPlayTrack 3 and a stopped service, track 3 starts and autoPlayTrack goes
            // back to -1. It is consumed even when the service was busy, so it never fires later.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Puts a template playlist, carrying only the id, source, modes and owner, into the manager's
     * static slot, then sends the resource array ids. The request asks the manager to save after
     * expanding. The result comes back as PLAYLIST_EXPANDED, and the spinner runs until that
     * broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540192_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio540192/playlist_15";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio540192_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540192_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540192_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540192_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540192_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540192_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
     * stored instead. The player state and current track are stored only when a playlist exists.
     * commit writes synchronously.
     */
    private void saveListPosition() {
        if (trackLayoutManager == null) {
            return;
        }
        int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        final String PREF_PLAY_STATE = "playerState";
        final String PREF_CURRENT_TRACK = "currentTrack";
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", index);

        if (playlist != null) {
            editor.putString(PREF_PLAY_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, so it must be set
     * before startService.
     */
    private void savePlaylistService() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.action.SAVE", null, this, Audio540192_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540192_playlist.json");
        Audio540192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The type is one of the REQUEST_ codes, and it is also used as the permission request code.
     * Without storage permission, the rationale dialog or the system prompt follows, and the
     * result arrives in onRequestPermissionsResult. With the permission already granted,
     * setRingtone runs at once and the pending pair is cleared.
     */
    private void setAsSoundWithPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;

        // Should we show an explanation?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // First check if we should show an explanation of why we need to request this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both dialog buttons share one listener. Only the positive button asks for the
                // permission; the negative button, a cancel or any other button clears the pending
                // request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio540192.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
            }
        } else {
            // Permission has already been granted
            switch (pendingPermissionType) {
                case REQUEST_STORAGE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            } // end switch
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * phone support for ringtones. The first failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneSupport() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file, apart from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Falls back to the SEQUENTIAL name when nothing is stored, so the result is null only when
     * the preferences object is null. valueOf throws IllegalArgumentException if a stored name
     * matches no constant.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist gets the
     * same mode but is reshuffled only when it is not equal to the local one, so one shared list
     * is never shuffled twice. The mode is then drawn on the indicator and saved.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // don't shuffle the same playlist twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isEqualTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service and the local playlist, updates the indicator and saves the
     * mode name under "REPEAT_MODE", which getRepeatMode then reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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

    /**
     * True when the service holds a playlist that isSameAs this screen's, whether or not anything
     * is actually playing. Prev, next, the seek bar and the service broadcasts all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
        return isPlaying;
    }

    /**
     * Stores the pending request, then asks the user before opening the system write-settings
     * screen. That screen returns to onActivityResult with REQUEST_WRITE_SETTINGS (50), where the
     * chain carries on or is dropped.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri points the system screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancel);
    }

    /**
     * Nothing happens without a service or a new playlist. When the service has no playlist, the
     * new one is handed over without copying any player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            // If the service already holds newPlaylist itself, the current index is left alone.
            // Otherwise the index is carried over only when the service's playlist is the same
            // list as the new one; for an unrelated list the service is left untouched.
            if (currentPlaylist != newPlaylist) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // try to keep the currently playing track (by index first, then by item, then by uri)
                int currentIndex = currentPlaylist.getCurrentIndex();
                // The stored index is trusted only if it still points at the item the service is
                // playing. Otherwise the item is searched by identity, then by uri. For example,
                // if the playing item was at 2 in the old list and sits at 5 in the new one, the
                // new list's cursor moves to 5.
                if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = newPlaylist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Copies the service's playback state into the new list, so views that read
            // playerState show the right status.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0; // reset the queue index
    }

    /**
     * Reconciles cache-service records with files on disk and with the playback state, in the
     * background. It reads the owner's playlist and both services, returns a Boolean telling
     * whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio540192 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            String filename;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            boolean changed = false;

            if ((owner.playlist == null) || (owner.audioCacheService == null)) {
                return Boolean.valueOf(changed);
            }

            // autoCache decides whether a file on disk counts as a usable cached copy.
            // offlinePlayback decides whether queued downloads may start.
            boolean autoCache = NetworkState.canUseCache();
            boolean offlinePlayback = NetworkState.canDownload();

            // Without a player, a complete record whose file is not usable becomes incomplete. A
            // DOWNLOADED record becomes complete when its file exists and is otherwise reset to
            // NONE. Records in any other state are skipped.
            if (owner.audioService == null) {
                for (int i = 0, size = owner.playlist.size(); i < size; i++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    filename = item.uri;
                    if (owner.audioCacheService.hasItem(filename)) {
                        cacheItem = owner.audioCacheService.getCacheItem(filename);
                        if (cacheItem.complete) {
                            boolean cacheReady = (autoCache && isCachedFile(owner, item.uri));
                            if (cacheReady) {
                                continue;
                            }
                            owner.audioCacheService.setItemComplete(filename, false);
                        } else {
                            state = cacheItem.state;
                            if (state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean cacheReady = (autoCache && isCachedFile(owner, item.uri));
                            if (cacheReady) {
                                owner.audioCacheService.setItemComplete(filename, true);
                            } else {
                                owner.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else {
                // For a playlist that is not the service's, the current item is AudioItem.empty(),
                // so isCurrentFile is false for every row. Records that are not complete go
                // through the same DOWNLOADED check as above. In addition, QUEUED downloads start
                // when allowed, and stale PLAYING or STREAMING marks become STOPPED.
                AudioItem currentItem;
                boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                if (isCurrentPlaylist) {
                    currentItem = owner.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                for (int i = 0, size = owner.playlist.size(); i < size; i++) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    filename = item.uri;
                    boolean isCurrentFile = (item.matches(currentItem));
                    if (owner.audioCacheService.hasItem(filename)) {
                        cacheItem = owner.audioCacheService.getCacheItem(filename);
                        if (cacheItem.complete) {
                            boolean cacheReady = (autoCache && isCachedFile(owner, item.uri));
                            if (!cacheReady) {
                                owner.audioCacheService.setItemComplete(filename, false);
                                changed = true;
                            }
                        } else {
                            state = cacheItem.state;
                            if (state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheReady = (autoCache && isCachedFile(owner, item.uri));
                                if (cacheReady) {
                                    owner.audioCacheService.setItemComplete(filename, true);
                                } else {
                                    owner.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        state = cacheItem.state;
                        if (offlinePlayback && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist || !isCurrentFile) {
                                owner.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The row being played is marked STREAMING or PLAYING from the service's
                    // state, or PAUSED. This runs even without an existing cache record, which can
                    // create one.
                    if (isCurrentPlaylist && isCurrentFile) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setItemState(filename, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or a list that is already gone leaves the adapter alone, even when
         * records changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && owner.trackList != null) {
                RecyclerView.Adapter a = owner.trackList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

    }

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
     * Turns the manager's outcomes into screen updates. NOT_LOADED falls back to expanding from
     * resources. ERROR stops the spinner only for ERROR_EXPANDING. SAVED needs no update.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because afterwards it would compare the
                // service's list with the new one. A service without a playlist also counts as
                // current.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list arrives through the manager's static slot. It takes the saved
                // modes, because a stored file may hold other ones, is synced into the service,
                // shown, and saved back.
                Playlist newPlaylist = Audio540192_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistService();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // reset the queue index
                    }

                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time starts blinking again,
                    // since the receiver may run after onServiceConnected has already done so.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save request is sent and the
                // spinner is stopped whether or not a playlist arrived.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio540192_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // reset the queue index
                    }
                }
                stopRefreshAnimation();
            } else if ("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            } else if ("com.velvino.lguklaprojectoffln.Audio540192.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that no
                    // PlaylistStatus constant matches.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the player. Every broadcast is ignored while the service is
     * not on this screen's playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return; // ignore events from other playlists which might be playing
            }

            // Playing refreshes the whole UI and stops blinking. Paused starts the blink.
            // Preparing shows the new title and rewinds the bar. Stopped rewinds, shows play, and
            // blanks the title unless it already reads no_track. The list is then redrawn so row
            // states match.
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break; // end pause
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0); // position will now be the start
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0); // position will now be the start
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                } // end state switch statement

                // notify the adapter that the data has changed
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. While the player is stopped, a
                // real title that is already shown is replaced by "" rather than by the new text.
                String text = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }

    }

    /**
     * OFF shows the plain repeat icon in secondaryTint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both finished in primaryTint by the shared setColorFilter call
     * after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it with primaryTint. SEQUENTIAL
     * restores the shuffle icon in secondaryTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                case SHUFFLE:
                    tint = primaryTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False without the cache service or with a null or empty name. Otherwise the cache service
     * maps the name to a path, and the result is whether that file exists now.
     */
    private static boolean isCachedFile(Audio540192 owner, String name) {
        boolean exists = (owner.audioCacheService != null && name != null && name.length() > 0);
        if (exists) {
            File file = new File(owner.audioCacheService.getFilePath(name));
            exists = file.exists();
        }
        return exists;
    }

    /**
     * If the menu has not been created yet, the request is remembered, and onCreateOptionsMenu
     * expands the refresh item's action view once it exists.
     */
    private void startRefreshAnimation() {
        this.startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * On connect the binder's weak reference is resolved to the service, the shared
     * "audio_cache.dat" file is selected, and this screen's own cache file is merged into it and
     * deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio540192_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            pendingPlaylistTask = null;
        }
    };

    /**
     * On connect, if the service already holds this same list, its instance is adopted so both
     * sides share one cursor and state. If the service has no list or an empty one, this screen's
     * list is handed over. A pending auto-play then runs once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0; // reset the queue index
                        audioService.setAutoResume(false);
                        PlaylistAdapter a = (PlaylistAdapter) trackList.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    // A requested track starts only if the service is stopped or paused on another
                    // list, while a first-track auto-play starts unconditionally. Both flags are
                    // cleared so neither fires again.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Moves the cursor, takes the track from the adapter, hands the playlist to the service and
     * sends PLAY with the index. Nulling trackTitleView makes updatePlaybackUi write the service's
     * title again. When the player is not bound yet, the same intent binds it, and the UI refresh
     * waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0; // reset the queue index
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The seek bar is enabled only while the service is on this playlist. Its maximum is the
     * service's duration, so progress uses the same units as getPosition, and dragged values go to
     * seekTo unchanged. Otherwise every control is reset to the "no track" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int durationMS = audioService.getDuration();
                seekBar.setMax(durationMS);

                // The title is rewritten from the service only when no view is cached yet, no
                // status was ever set, or it still shows the placeholder, so a title set by a
                // broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int positionMS = audioService.getPosition();
                if (positionMS != -1) {
                    seekBar.setProgress(positionMS);
                    setCurrentTimeText(TimeFormatter.format(positionMS));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                durationMS = audioService.getDuration();
                String durationText = (durationMS != -1 ? TimeFormatter.format(durationMS) : "0:00");
                setTotalTimeText(durationText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressInSeconds, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progressInSeconds);
                            }
                            setCurrentTimeText(TimeFormatter.format(progressInSeconds));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking(); // in case we need to
            // notify the adapter that the data has changed
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((visible ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((visible ? View.VISIBLE : View.GONE));
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saving the instance state still
     * keeps the latest title.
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

    /**
     * Stops only once the time view has been found. Making the view visible afterwards means a
     * blink that is cut off never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { infoTask = null; }
    void clearPendingInfoItem() { pendingInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * The task fields are cleared at once, and the dialog steps are posted to the handler. For
     * streams, the title gains the current song after two line separators, for example "Radio" and
     * "Hit" give "Radio", a blank line, then "Hit", and trackInfoShoutcast gets status, listener
     * and bitrate lines. Without info that section is "", which hides it. showDialog(2) then leads
     * to onPrepareDialog filling the rows.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(INFO_TASK_INTENT);

                    String property;
                    if (info != null && info != StreamInfo.empty()) {
                        property = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + property + property + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        property = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + property +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + property +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        property = "";
                    }
                    trackInfoShoutcast = property;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }

    }

    /**
     * The same listener serves OK and Cancel, and it tells them apart by the button argument.
     * Dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        Dialog dialog;
        dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create();
        dialog.show();
    }

    /**
     * The saved preference wins. Because readSavedShuffleMode defaults to SEQUENTIAL, the
     * playlist, service and SEQUENTIAL fallbacks below apply only when the preferences object is
     * null. getRepeatMode follows the same order with OFF.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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

}
