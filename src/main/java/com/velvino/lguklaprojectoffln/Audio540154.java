/*
 * Runs one screen that lists audio tracks above a panel of playback controls, while playback
 * itself runs in a bound AudioService and download state in a bound AudioCacheService. onStart
 * binds both services and registers local broadcast receivers; onStop unbinds them, unregisters
 * the receivers and asks the playlist manager to save the list. The playlist is either built at
 * once from resource arrays or, when expandable, requested from Audio540154_PlaylistManager
 * through LOAD and EXPAND intents, and the resulting broadcasts install the new list in the
 * adapter and hand it to the audio service. Buttons, row taps and the context and option menus
 * become service intents, and service broadcasts plus a one-second polling runnable keep the seek
 * bar, times, title and play and pause buttons current. Track info is gathered by background tasks
 * started while progress dialog 3 shows, and is displayed in dialog 2 from the trackInfo fields.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter as click and context-menu listener in refreshList,
 * and to each control button as View.OnClickListener in onCreate, so all user input in this class
 * enters through onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio540154 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    private static boolean autoStartEnabled = true;

    /**
     * Whether to enable an option to set the audio track as your ringtone.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Whether to enable an option to set the audio track as your notification sound.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Whether to enable an option to set the audio track as your alarm sound.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Whether to enable an option to share the audio track via message, email, etc.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether to show the share action in the action bar.
     * The share action shares the currently playing track info.
     */
    private boolean showShareAction = true;

    /**
     * Helper used by isParentReachable().
     */

    private static AndromoActivity.ParentChecker parentReachability
        = new AndromoActivity.ParentChecker();

    /**
     * Audio player service.
     */

    private AudioService audioService;

    /**
     * Variable to store service binding status.
     */

    private boolean serviceBound = false;

    /**
     * Variable to store service binding started.
     */

    private boolean bindPending = false;

    /**
     * Audio player cache service.
     */

    private AudioCacheService cacheService;

    /**
     * Variable to store cache service binding status.
     */

    private boolean cacheBound = false;

    /**
     * Request cleared when the cache service disconnects.
     */

    private CacheRequest activeRequest;

    /**
     * Async task for synchronizing with cache service.
     */

    private CacheSyncTask cacheTask;

    /**
     * Dialog box view showing metadata for track.
     */

    private View trackInfoView;

    /**
     * Scroll position for Description field in TrackInfoView.
     */

    int trackInfoScrollY;

    /**
     * Title string for TrackInfoView.
     */

    String trackInfoTitle;

    /**
     * Album string for TrackInfoView.
     */

    String trackInfoAlbum;

    /**
     * Artist string for TrackInfoView.
     */

    String trackInfoArtist;

    /**
     * Year string for TrackInfoView.
     */

    String trackInfoYear;

    /**
     * Shoutcast string for TrackInfoView.
     */

    String trackInfoShoutcast;

    /**
     * Description string for TrackInfoView.
     */

    String trackInfoDescription;

    /**
     * Item for which track info dialog is being created.
     */

    AudioItem pendingInfoItem;

    /**
     * Async task running for track info.
     */

    TrackInfoTask infoTask;

    /**
     * Last HTML we couldn't parse.
     */

    volatile String lastBadHtml;

    /**
     * Flag indicating whether the playlist can be expanded.
     */

    private boolean playlistExpandable;

    /**
     * Flag indicating whether or not to start playing
     * the first item when the playlist is refreshed.
     */

    private boolean autoPlayPending;

    /**
     * Index of track to automatically start playing as soon as
     * the activity is started or resumed. A value of -1 means
     * not to auto-play anything.
     */

    private int autoPlayTrack = -1;

    /**
     * Whether this instance is being retained across a configuration change.
     */

    private boolean retainingInstance;

    /**
     * Display rotation when the activity was created.
     */

    private int displayRotation = -1;

    /**
     * Reference to the recycler view.
     */

    protected RecyclerView recyclerView;

    /**
     * Layout manager for the recycler view.
     */

    protected LinearLayoutManager layoutManager;

    /**
     * Icon used as refresh action.
     */

    private MenuItem refreshItem;

    /**
     * Flag indicating whether the progress view should be
     * rotating when the action becomes available as refresh menu item.
     */

    private boolean startProgressWhenReady;

    /**
     * When you create options menu with onCreateOptionsMenu(),
     * this flag will determine if the Refresh menu item should be created.
     */

    private boolean needRefreshAction;

    /**
     * Flag indicating that a track info dialog is showing.
     */

    boolean showingTrackInfo;

    /**
     * Current title for now playing status display.
     */

    private String statusText;

    /**
     * Local broadcast receiver to detect events from AudioService.
     */

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcast receiver to detect events from SetRingtoneService.
     */

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Local broadcast receiver to detect events from PlaylistManager.
     */

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager for registering and receiving local broadcasts.
     */

    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist shown in this activity.
     */

    private Playlist playlist;

    /**
     * Request code for the permission request currently in progress.
     */

    private int permissionRequestCode = -1;

    /**
     * Index of the pending track for settings a ringtone or notification sound request.
     */

    private int pendingTrackIndex = -1;

    /**
     * Player type read from the podcast preferences.
     */

    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Toolbar swatch color used for the playback controls background.
     */

    private int toolbarColor;

    /**
     * Toast used to display short messages.
     */

    private Toast toast = null;

    /**
     * Color to use for the active controls.
     */

    private int activeColor = -536870913;

    /**
     * Color to use for the inactive controls, which are dimmer.
     */

    private int inactiveColor = -536870913;

    /**
     * Handler for posting work to the UI thread.
     */

    private final Handler handler = new Handler();

    /**
     * Position indicator view.
     */

    private SeekBar seekBar;

    /**
     * Text view showing playback progress.
     */

    private TextView currentTimeView;

    /**
     * Text view showing the total track time.
     */

    private TextView totalTimeView;

    /**
     * Text view showing the track title.
     */

    private TextView titleView;

    /**
     * Play button in music controls panel.
     */

    private ImageButton playButton;

    /**
     * Pause button in music controls panel.
     */

    private ImageButton pauseButton;

    /**
     * Callbacks to manage the audio service.
     */

    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Callback invoked when the service is bound.
         *
         * @param className  The concrete component name of the service
         *                   that has been connected.
         * @param service The IBinder of the Service's communication channel.
         */

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Both services hand back a ServiceBinder whose serviceRef yields the service object;
            // the null checks below keep the rest of the callback working if that object is
            // missing.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            // The flag tells onStart not to bind again and onStop that it must unbind; bindPending
            // is left set here and cleared together with serviceBound in onStop.
            serviceBound = true;
            // Redraws seek bar, times, title and buttons now that the service can be asked; if the
            // service plays a different list this call resets the controls to the no-track state.
            refreshPlaybackUi();
            // A reconnecting screen whose list is paused in the service starts the blinking time
            // display, the same effect the Paused broadcast has in AudioServiceReceiver.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Reconciles the two lists: a service with no list or an empty one takes this screen's
            // list, and a service already holding an equivalent list keeps it while the screen
            // adopts that very instance, so both share one current index and order. A service busy
            // with some other list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // As at the other hand-over points in this class, startIndex is reset to 0 and
                    // auto-resume is switched off alongside the new list.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Replacing the field with the service's instance means later changes made
                    // through this screen, such as prev and next moving the index, act on the list
                    // the service is actually using.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    // The adapter keeps its own playlist reference, so it is pointed at the
                    // adopted instance too; otherwise rows would keep reading the replaced object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track asked for by the launching intent plays only when the service is
                // stopped, or paused on another list, so a session of this list already in
                // progress is not restarted. Both auto-play fields are cleared in either case so
                // the request is honoured once at most.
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
            // The indicators are refreshed after binding because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Callback invoked when the service's connection was lost.
         *
         * @param className  The concrete component name of the service
         *                   whose connection has been lost.
         */

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null, so the audioService null checks elsewhere still pass
            // after a lost connection.
            serviceBound = false;
        }
    };

    /**
     * Callbacks to manage the audio cache service.
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Callback invoked when the service is bound.
         *
         * @param componentName  The concrete component name of the service
         *                   that has been connected.
         * @param service The IBinder of the Service's communication channel.
         */

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // Same binder shape as the audio service; cacheBound is set here as well as from the
            // bindService return value in onStart.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Runs on each connection, so every new binding repeats both cache file requests with
            // the same two file names.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio540154_cache.dat");
        }

        /**
         * Callback invoked when the service disconnected.
         *
         * @param componentName  The concrete component name of the service
         *                   that has been disconnected.
         */

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the active request is dropped; cacheService and cacheBound keep their values,
            // and onStop decides on unbinding from cacheBound alone.
            activeRequest = null;
        }
    };

    /**
     * Flag indicating whether the time view is currently blinking on and off.
     */

    private boolean blinkVisible = false;

    /**
     * Timer to track how long before switching on or off for blinking.
     */

    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            // Each tick of the BlinkTimer flips currentTimeView between visible and invisible,
            // with blinkVisible holding the state for the next tick. The Paused broadcast and
            // onServiceConnected start it; stopBlinking stops it and forces the view visible.
            @Override
            public final void run() {
                // Ticks before the time view has been looked up do nothing and leave blinkVisible
                // unchanged.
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
     * Used for polling to monitor the MediaPlayer.
     */

    private Runnable progressUpdater = new Runnable() {
        /**
         * Polling mechanism to periodically push results of
         * audioService.getCurrentPosition() to user interface
         * in the UI thread.
         */

        @Override
        public final void run() {
            // The runnable reposts itself on the seek bar one second later only while the service
            // reports playing, so polling ends by itself on pause or stop; refreshPlaybackUi
            // starts it, and onStop setting seekBar to null also halts it.
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    // getPosition and getDuration share one unit, because refreshPlaybackUi sets
                    // the bar's maximum from getDuration.
                    position = audioService.getPosition();
                    String timeString;
                    // A position of -1 means no position is known; the bar is still given -1,
                    // which a SeekBar clamps to 0, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /* Id used to look up the fallback share text. */
    int fallbackId = -1;

    /**
     * The analytics title is the same string resource that onCreate puts in the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540154_activity_title);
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
     * Parent activity class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One static ParentChecker serves every instance of this activity, queried with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return description of the track, including album, artist and year if known.
     *
     * @param item Track to get information about.
     * @return Description.
     */

    private String describeTrack(AudioItem item) {
        // Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A
        // shareable uri is appended after a space. With no title only the uri is used. A non-empty
        // result is wrapped in the listening_to string; an empty one stays empty.
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                desc = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the nested branches put a comma only between parts that are
                // present, so an artist alone gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else { // hasAlbum == false
                        if (hasArtist) {
                            desc += artist;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else if (hasYear) {
                            desc += year;
                        }
                    }
                    desc += ")";
                }
                // Only remote items get their uri appended, so a shared message about a streamed
                // or downloaded-from-web track carries its address while a bundled asset does not.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Fill the track info fields from the stream info of a live stream.
     */

    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The comparison with StreamInfo.empty() is by reference, so only that exact object counts
        // as having no stream data; any other instance, even one with blank fields, builds the
        // full status text.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title gives "Radio" alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // A non-zero status selects the online text, followed one per line by current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // through a string resource.
            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams have no artist, album or year, so those fields are blanked and onPrepareDialog
        // hides their rows; the description still comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog for a live stream.
     */

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once, before the posted work runs, so the
        // progress dialog's cancel listener no longer finds a task to cancel and
        // onSaveInstanceState no longer saves the item as still loading.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            // Posting runs the dialog work on the thread that created handler, the main thread the
            // activity is built on, so the caller may be a background result path.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded before the info dialog appears, and
                    // showingTrackInfo has to be true before showDialog(2) because onPrepareDialog
                    // fills nothing without it.
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    // A freshly shown info dialog starts at the top; a non-zero offset only comes
                    // back through the saved bundle in onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of a track info result that the listener and fallback helpers take on the main thread.
    void clearInfoTask() { infoTask = null; }
    void clearPendingInfoItem() { pendingInfoItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * Request code 50 is the one requestWriteSettings passes when it opens the system
     * write-settings screen; the result code is not read and canWriteSettings is checked again
     * instead, since that screen reports the grant only through the setting itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; the confirm dialog's cancel and negative
                // paths reset them to -1 before any result can arrive.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // Resumes with the same sound type and track, so the storage-permission step
                    // in setTrackAsSound comes next and may itself defer the action again.
                    setTrackAsSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // permission was not granted so clear the pending action
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // check if there was a click on one of the player control buttons:
        // play, prev, next, pause, stop

        if (view == null) {
            return;
        }
        // All control buttons share this listener and the view id picks the action; ids not listed
        // here fall through without effect.
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this screen's list to the service even when the service was playing
            // another one, then sends the play action with the list's current index, or 0 without
            // a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE is sent as 0, the same value onStart's bind intent carries.
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // The command goes through startService with an action string taken from the
                // service itself rather than a direct method call on audioService.
                startService(intent);
                // Both calls are made for their analytics role; their return values are not used
                // here.
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                // Pause and stop only need a service; they do not check which list the service is
                // playing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                } else {
                    if (id == R.id.prev) {
                        // Prev and next drive the player only while it plays this screen's list;
                        // otherwise they just move the list's current index and redraw the rows,
                        // changing the highlighted track without any sound.
                        if (isPlayingCurrentPlaylist()) {
                            // skip backwards to previous track
                            Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        } else {
                            // move backwards without playing anything
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                                if (adapt != null) {
                                    adapt.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                // skip forward to next track
                                Intent intent = new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            } else {
                                // move forwards without playing anything
                                if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapt = recyclerView.getAdapter();
                                    if (adapt != null) {
                                        adapt.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with any mode other
                            // than SEQUENTIAL treated as on, and the toast text confirms the new
                            // state.
                            if (id == R.id.indicator_shuffle) {
                                int msg;
                                Playlist.ShuffleMode mode = getShuffleMode();
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    msg = R.string.audio_shuffle_is_on;
                                    mode = Playlist.ShuffleMode.SHUFFLE;
                                    setShuffleMode(mode, getString(msg));
                                } else {
                                    msg = R.string.audio_shuffle_is_off;
                                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                                    setShuffleMode(mode, getString(msg));
                                }
                            } else {
                                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back
                                // to OFF, each step showing a toast naming the mode just chosen.
                                if (id == R.id.indicator_repeat) {
                                    int msg;
                                    Playlist.RepeatMode mode = getRepeatMode();
                                    switch (mode) {
                                        case ALL_TRACKS:
                                            msg = R.string.repeat_is_off;
                                            mode = Playlist.RepeatMode.OFF;
                                            setRepeatMode(mode, getString(msg));
                                            break;
                                        case OFF:
                                            msg = R.string.repeating_current_song;
                                            mode = Playlist.RepeatMode.ONE_TRACK;
                                            setRepeatMode(mode, getString(msg));
                                            break;
                                        case ONE_TRACK:
                                            msg = R.string.repeating_all_songs;
                                            mode = Playlist.RepeatMode.ALL_TRACKS;
                                            setRepeatMode(mode, getString(msg));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepare context menu, depending on the view.
     *
     * @param menu Context menu being created.
     * @param index Index of the view.
     */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty. Each entry's group id encodes the action and its
        // item id the track index, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist != null){
            if (playlist.isValidIndex(index)){
                AudioItem item = playlist.getItem(index);
                // A null item still gets the sound and share entries under a generic header, but
                // no track info entry.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int trackInfo = 6;
                    menu.add(trackInfo, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                int option;
                // The ringtone entry needs a phone radio as well as the flag, since hasTelephony
                // guards the same case again in startSetRingtoneService.
                if (ringtoneMenuEnabled && hasTelephony()){
                    int ringtone = 1;
                    option = R.string.audio_context_menu_ringtone;
                    menu.add(ringtone, index, 0, option);
                }
                if (notificationMenuEnabled){
                    int notification = 2;
                    option = R.string.audio_context_menu_notification_sound;
                    menu.add(notification, index, 0, option);
                }
                if (alarmMenuEnabled){
                    int alarm = 3;
                    option = R.string.audio_context_menu_alarm_sound;
                    menu.add(alarm, index, 0, option);
                }
                if (shareMenuEnabled){
                    int share = 4;
                    option = R.string.audio_context_menu_share;
                    menu.add(share, index, 0, option);
                }
            }
        }
    }

    /**
     * Handle a context menu choice. The group id tells the action,
     * the item id is the index of the track.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a track index, so such entries are left to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info records the item and shows progress dialog 3; onPrepareDialog for id 3 then
        // starts the background task for pendingInfoItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // With write-settings access the sound is set straight away; without it
            // requestWriteSettings asks first and onActivityResult resumes with the stored type
            // and index.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Sharing sends plain text through ACTION_SEND; a track that yields no
                    // description is shared as listening to the app name found through fallbackId.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String desc = describeTrack(selected);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, fallbackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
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
            // Download-and-play builds a PLAY intent carrying the track index, playlist id,
            // playlist manager prefix, title and a nested intent that loads the saved playlist
            // file, wraps it as a PendingIntent and hands that to the cache service with the
            // download request.
            case 11: {
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable()
                            && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // because PendingIntents with equal intents and equal request codes are
                        // shared by the system and, with flags 0, would keep the first one's
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent(
                                "com.velvino.lguklaprojectoffln.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE",
                                0);
                        if (current != null) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID",
                                    current.id);
                        }
                        playIntent.putExtra(
                                "com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540154_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE",
                                    title);
                        }
                        // The load intent is wrapped as its own service PendingIntent and carried
                        // as an extra of the play intent.
                        Intent loadIntent = Audio540154_PlaylistManager.createLoadIntent(this,
                                "Audio540154_playlist.json");
                        playIntent.putExtra(
                                "com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request travels as a DOWNLOAD intent that starts the service, with
                            // AUTOPLAY true and the pending play intent attached.
                            if (cacheService != null) {
                                cacheService.requestDownload(selected.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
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
            // Download-only uses the bound service's downloadFile or, when unbound, a DOWNLOAD
            // intent with AUTOPLAY false; live streams and items that are not downloadable are
            // ignored.
            case 12: {
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable()
                            && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                    selected.uri);
                            downloadIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing but is still reported as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            // Both group ids play the chosen track through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track, so a menu opened on another row cannot pause or stop the
                // track that is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 18: {
                // Rewind the track to the start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when progress actually changed, so the per-row
                    // progress display matches the new value.
                    if (changed) {
                        RecyclerView.Adapter adapt = recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.velvino.lguklaprojectoffln.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI",
                                    selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(selected.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every case that ends in break reports the choice as handled, including those where a
        // guard prevented the action.
        return true;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The last saved instance state, if any.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart needs this manager to register the receivers, so it is obtained before the first
        // onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540154_activity_title);

        // Wire up the music controls.

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub so the layout resource is chosen here; an inflated id
        // of -1 (View.NO_ID) leaves the inflated root with the id from its own layout instead of
        // one assigned by the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            int inflateId = -1;
            musicControls.setInflatedId(inflateId);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles their visibility on
        // every state change; the remaining buttons only need the listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout has to contain R.id.recycler, since the result is used without a null check;
        // fixed size tells RecyclerView that adapter changes do not alter its own dimensions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is looked up once; both share paths use it when a track yields
        // no description.
        if (fallbackId == -1) {
            fallbackId = AppDefaults.getAppNameId(this);
        }

        // Restore the track info state if the activity is being recreated.

        boolean showingInfo = false;
        // Reads back what onSaveInstanceState wrote, under the same keys including the
        // "LastBad7Html" spelling; a saved pending item means a track info request was in
        // progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved now-playing title is shown at once, before the service is bound.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if the launching intent asks for one.

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity with the same intent
        // does not play the track again.
        if (intent != null && savedInstanceState == null) {
            int index = -1;
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", index);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Copy hard-coded items from static data to playlist.

        if (!Audio540154_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is judged from the track types and files arrays; this whole branch is
            // skipped while the playlist manager is loading or expanding, because its pending
            // broadcast will deliver the list.
            int types = R.array.Audio540154_track_types;
            int files = R.array.Audio540154_track_files;
            playlistExpandable = Playlist.isExpandable(this, types, files);

            if (playlistExpandable) {

                // Load the saved playlist; skip the age limit if the activity
                // is being recreated with a track info dialog.

                needRefreshAction = true;
                // 86400000 ms is 24 hours, the age passed to the LOAD request in the normal case.
                long maxAge = (showingTrackInfo || showingInfo) ? 0L : 86400000L;
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
                // PlaylistManagerReceiver starts an expansion on the second.
                loadPlaylist(maxAge);
            } else {

                // Build the playlist from the hard-coded data.

                Playlist.PlaylistBuilder builder;
                // A list that cannot be expanded is built synchronously from the resource arrays,
                // using the same id string, source and owner class that expandPlaylist gives its
                // list.
                builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540154" + "/" + "playlist_1";
                builder = builder.fromResources(this, files,
                        R.array.Audio540154_track_titles,
                        R.array.Audio540154_track_descriptions, types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                String activityName = getClass().getName();
                builder.ownerClassName = activityName;
                playlist = builder.build();

                // refreshList installs the adapter now; the service is usually not bound yet, and
                // onServiceConnected later hands it this list.
                refreshList();
            }
        } else {
            // While the manager is busy, a first launch still computes the expandable flag and
            // whether a refresh action is needed; a recreated activity keeps the values restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540154_track_types,
                        R.array.Audio540154_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation; before the options menu exists this
            // only records startProgressWhenReady for onCreateOptionsMenu.
            if (Audio540154_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad into the content ad layout.

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of display rotation.

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay is deprecated on newer platform levels, hence the suppression.
        @SuppressWarnings("deprecation")
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the toolbar theme's primary colour; onToolbarSwatchReady
        // later reapplies the controls' colours with a concrete value.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id until removeDialog and prepared by onPrepareDialog
     * before each show; id 2 is the track info dialog and id 3 the progress dialog shown while
     * info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill its fields and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int btn) {
                                // Both OK and cancel clear the flag, so the saved state stops
                                // marking the info dialog as open and onPrepareDialog stops
                                // refilling it.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog cancels the running task with
                            // interruption allowed and discards the dialog so the next request
                            // builds a fresh one; with no task set it simply closes.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the action bar when enabled and removed from the inflated
        // menu otherwise.
        if (showShareAction) {
            int share = R.id.share;
            MenuItem shareItem = menu.findItem(share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            int share = R.id.share;
            menu.removeItem(share);
        }

        // The refresh item is kept only when needed; since startRefreshAnimation needs
        // refreshItem, an expansion that started before the menu existed begins animating here.
        if (needRefreshAction) {
            int refresh = R.id.refresh;
            refreshItem = menu.findItem(refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            int resId = R.id.refresh;
            refreshItem = null;
            menu.removeItem(resId);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After a delayed ad load the banner is loaded again into the same layout that onCreate
        // used.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A still-running info task is cancelled because its listener holds this activity;
        // audioService is dropped here, after onStop has already unbound the service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // changed marks an item handled here; the shuffle entries leave it false and so are also
        // passed to the superclass, and the repeat entries count as handled only when a playlist
        // exists.
        boolean changed = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    changed = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    // A null message changes the mode without a toast; the menu shows the result
                    // through the checked entry that onPrepareOptionsMenu sets.
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    changed = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    changed = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                changed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                changed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text prefers the service's now-playing text unless it equals the no-track
            // placeholder, adding the uri when the current item is remote; without a track in the
            // service it describes this list's current item, and with nothing at all it falls back
            // to the app name.
            case R.id.share:
                changed = true;
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String no_track = getString(R.string.no_track);
                        boolean no_song = title.equals(no_track);
                        if (!no_song) {
                            desc = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem current;
                    current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (desc.length() > 0) {
                                desc += " ";
                            }
                            desc += current.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            desc = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (desc.length() == 0) {
                    String fallback = AppDefaults.getAppName(this, fallbackId);
                    desc = getString(R.string.listening_to, fallback);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String extraTextKey = android.content.Intent.EXTRA_TEXT;
                intent.putExtra(extraTextKey, desc);
                startActivity(intent);
                break;

            // The scroll position is saved first so refreshList can restore it when the expanded
            // list arrives.
            case R.id.refresh:
                changed = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                break;
        }
        return changed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is written on every pause; retainingInstance is reset here and set
        // again only if a configuration change later retains the instance.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while the info flag is set and its inflated view exists.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    return;
                }
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing or empty title shows the no-title string instead of a blank line.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }

                // Every optional field has a heading, a divider line and a text view; all three
                // are shown for a non-empty value and set GONE otherwise, so empty fields leave no
                // gap.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted because a ScrollView can only move to the offset
                        // after the new text has been laid out; trackInfoScrollY is 0 for a new
                        // dialog and the saved offset after recreation.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Dialog 3 starts the task that fetches info; with no pending item it posts the
                // error runnable instead.
                if (pendingInfoItem != null) {
                    AudioItem item = pendingInfoItem;

                    if (item.type.isLiveStream()) {
                        // A null uri, or one equal to lastBadHtml, skips the fetch and shows basic
                        // info built from StreamInfo.empty().
                        if (!isNewHtml(item.uri)) {
                            // The stream page already failed to parse,
                            // so show the basic info instead.

                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }

                        pendingInfoItem = item;
                        // The listener holds this activity and the item; infoTask keeps the task
                        // so the dialog's cancel listener and onDestroy can stop it, and the uri
                        // is the task's single parameter.
                        Audio540154_StreamInfoListener listener
                                = new Audio540154_StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        pendingInfoItem = item;
                        Audio540154_TrackInfoListener listener = new Audio540154_TrackInfoListener(this, item);
                        // Assets are opened from the app's bundled assets, prefixed by the
                        // playlist folder when set: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetManager assets = getAssets();
                                AssetFileDescriptor fd = assets.openFd(file);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Audio540154_TrackInfoFallback(this, item));
                                }
                                return;
                            }
                        } else {
                            // Items that are neither live streams nor assets are read by the
                            // remote task from their uri.
                            RemoteInfoTask remoteTask;
                            remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio540154_TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShuffle;
        SubMenu menuShuffleSub;
        MenuItem menuShuffleItem;

        final int shuffleModeId = R.id.shuffle_mode;
        // Ticks the submenu entry matching the current shuffle mode, treating any mode other than
        // SEQUENTIAL as on.
        if ((menuShuffle = menu.findItem(shuffleModeId)) != null) {
            int shuffleOnId;
            if ((menuShuffleSub = menuShuffle.getSubMenu()) != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOnId = R.id.shuffle_mode_off;
                } else {
                    shuffleOnId = R.id.shuffle_mode_on;
                }
                if ((menuShuffleItem = menuShuffleSub.findItem(shuffleOnId)) != null) {
                    menuShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem menuRepeat;
        SubMenu menuRepeatSub;
        MenuItem menuRepeatItem;
        final int repeatModeId = R.id.repeat_mode;
        if ((menuRepeat = menu.findItem(repeatModeId)) != null) {
            int menuId;
            if ((menuRepeatSub = menuRepeat.getSubMenu()) != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // An unexpected repeat mode ticks the off entry.
                switch (mode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                }
                if ((menuRepeatItem = menuRepeatSub.findItem(menuId)) != null) {
                    menuRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound types that setTrackAsSound uses as permission request codes;
        // on a grant the stored track becomes the ringtone, notification or alarm sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // The pending state is cleared after any result, granted or denied, and also after codes
        // this class does not handle.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state an expandable list is re-synced: EXPANDED status runs
        // the expansion again, SAVED reloads with the one-day age limit, and other statuses change
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio540154_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
        // The flag stays set until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog state and playlist flags into the activity bundle.
     *
     * @param outState Bundle to save variables.
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only when set; onCreate uses its presence to decide that an info
        // request was in progress.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The strings are saved even when null, and onCreate reads them back as null.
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
     * Bind to the audio service and register the local broadcast receivers.
     */

    @Override
    public void onStart() {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);


        // Restore preferences from shared preferences

        Context context = this;
        // The player type preference is read again on each start, so a change made elsewhere
        // applies when this screen becomes visible.
        playbackType = PodcastPreferences.getPlayerType(context);

        // bindPending prevents a second bind while the first connection is still outstanding;
        // playTrack sets it as well when it binds.
        if (!serviceBound && !bindPending) {
            // Bind to the audio service, creating it if needed.

            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE extra travel with the binding intent.
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, so a repeated onStart does not
        // register twice; onStop unregisters them and nulls the fields.
        if (audioServiceReceiver == null) {
            // set up listener for when music player changes state
            // so we can update the user interface
            // to display the correct information.

            IntentFilter stateFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // set up listener for results of the set ringtone service.

            IntentFilter setFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setFilter);
            }
        }

        if (playlistReceiver == null) {
            // set up listener for playlist manager events.

            IntentFilter setFilter = new IntentFilter(
                    "com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            setFilter.addAction("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            setFilter.addAction("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            setFilter.addAction("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            setFilter.addAction("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, setFilter);
            }
        }

        // Refreshing here shows the current state before the bind completes; with no service yet
        // the controls show the no-track state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbinding uses cacheBound alone; cacheService itself keeps its reference.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }


        // The list is saved on stop unless the manager reports that it is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio540154_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service to avoid a service leak when the activity stops.

        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // Dropping seekBar stops progressUpdater from reposting itself, and dropping titleView
        // makes setTitleText look the view up again on next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // stopBlinking needs currentTimeView, which stays set, and leaves the time text visible.
        stopBlinking();
    }

    /**
     * Indicate that the activity has changed its toolbar color to match
     * the given swatch color.
     *
     * @param swatchColor Color specified display swatch,
     * @param themeBackColor Color passed on to the control tinting.
     */

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeBackColor) {
        // A swatch of -1 means no swatch colour; only the theme colour is then reapplied to the
        // controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeBackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        String event = "Audio";
        event = event.toLowerCase();
        final String suffix = "_event";
        event += suffix;
        return event;
    }

    /**
     * Only the three RingtoneManager types map to names; any other value throws
     * IllegalArgumentException, so callers pass just those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTitleText(String text) {
        // The text is stored even when no title view exists, so onSaveInstanceState and
        // refreshPlaybackUi see the latest title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time views are looked up on first use and cached; when a view is missing the call
        // does nothing.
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
     * Set the track at the given index as a ringtone, or a notification or alarm sound.
     *
     * @param soundType Type of sound to set (1 ringtone, 2 notification, 3 alarm).
     * @param itemIndex Position of track.
     */

    private void setTrackAsSound(int soundType, int itemIndex) {

        // Type and index are stored first because the rationale dialog and
        // onRequestPermissionsResult finish the action later from these fields.
        permissionRequestCode = soundType;
        pendingTrackIndex = itemIndex;
        // Besides write-settings access, setting a sound needs external storage write permission;
        // types 1, 2 and 3 map to ringtone, notification and alarm.
        if (ContextCompat
                .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                        != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the reason is explained first; OK requests the permission
            // with the stored type as request code, while Cancel or dismissal clears the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio540154.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // The request code equals the sound type so onRequestPermissionsResult knows which
                // sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType);
                // callback method called after user responds to permission request.
            }
        } else {
            // With the permission already held the service starts right away and the pending state
            // is cleared.
            switch (soundType) {
                case 1:
                    startSetRingtoneService(itemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the DialogInterface button
     * constant it receives.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
            .setPositiveButton(R.string.ok, clickListener)
            .setNegativeButton(R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        alertDialogBuilder.create().show();
    }

    private void startSetRingtoneService(int itemIndex, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and a phone radio when the type is ringtone; each failure shows its own toast. On
        // success SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String type = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Start playing the track at the given index.
     *
     * @param position Index of the track.
     */

    private void playTrack(int position) {
        // The index becomes the list's current track even when nothing ends up playing.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapt = recyclerView.getAdapter();
        AudioItem item;
        // The item is taken from the adapter; without an adapter, a matching item or a service, no
        // play request is sent.
        item = adapt != null ? ((PlaylistAdapter) adapt).getItem(position) : null;
        if (item != null && audioService != null) {
            // The service takes this list before the play action with the chosen index is sent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            String extra = "com.velvino.lguklaprojectoffln.extra.TRACK_INDEX";
            intent.putExtra(extra, position);
            startService(intent);
            // Clearing titleView makes the next setTitleText call look the title view up again.
            titleView = null;
            // Without a binding, the same play intent is used to bind and onServiceConnected
            // refreshes the controls; with one, they are refreshed now.
            if (!serviceBound) {
                bindPending = true;
                int flags = Context.BIND_AUTO_CREATE;
                bindService(intent, playerConnection, flags);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void applyThemeColor(int colorId) {
        // -1 asks for the primary colour of the toolbar theme attribute; if that attribute does
        // not resolve, activeColor keeps its earlier value.
        if (colorId == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                colorId = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
                activeColor = colorId;
            }
        } else {
            activeColor = colorId;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // colour when the theme resolves.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId),
                    activeColor);
        }

        // Play, pause, prev, next, the title and both times use the active colour; shuffle and
        // repeat start with the inactive colour until their indicators recolour them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Display a Toast briefly on the screen to show the user
     * some useful information.
     *
     * @param message The string message to display.
     */

    private void showToast(String message) {
        // One Toast is reused and its text replaced, so quick successive messages update one toast
        // rather than queue several; null and empty messages are ignored.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String status) {

        // The local list is updated first and shuffled when the new mode is SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist target = null;
        if (audioService != null) {
            target = audioService.getPlaylist();
        }
        // The service's list gets the same mode; it is shuffled only when hasSameOrder reports
        // that its order differs from the local list's.
        if (target != null) {
            target.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = true;
                if (playlist != null) {
                    mustShuffle = !target.hasSameOrder(playlist);
                }
                if (mustShuffle) {
                    target.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored under PLAYLIST_MODE as the enum name, which getSavedShuffleMode reads
        // back with valueOf; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && (status.length() > 0)) {
            showToast(status);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String status) {

        // Unlike shuffle, the service receives repeat mode through its own setter; the mode is
        // stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the hard-coded data.
     */

     private void expandPlaylist() {
         // Builds a list with the usual id, source, modes and owner but without resource data,
         // parks it as the manager's current playlist and sends the four array resource ids and
         // the file name, so the manager fills the list; the result arrives as PLAYLIST_EXPANDED.
         Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio540154_PlaylistManager.class);

        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio540154" + "/" + "playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        String activityName = getClass().getName();
        builder.ownerClassName = activityName;
        Playlist source = builder.build();

        // Pass hard-coded arrays of files, titles, descriptions and types to the expand intent.

        Audio540154_PlaylistManager.setCurrentPlaylist(source);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio540154_track_files);

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio540154_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio540154_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio540154_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
            "Audio540154_playlist.json");

        // Tell PlaylistManager to save playlist after expanding it.

        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     */

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.action.LOAD",
                null, this, Audio540154_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
                "Audio540154_playlist.json");

        // The maximum age travels as milliseconds; onCreate passes 86400000 or 0 and onRestart
        // passes 86400000.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylist() {
        // Start the save intent in the background.

        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.action.SAVE",
            null, this, Audio540154_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME",
            "Audio540154_playlist.json");

        // The list to save is passed through the manager's static current playlist rather than in
        // the intent, so it must be set before startService.
        Audio540154_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the current
     * track when the service plays the same list.
     */

    private void syncServicePlaylist(Playlist source) {
        if (audioService != null && source != null) {
            Playlist target = audioService.getPlaylist();
            if (target != null) {
                Playlist.prepare();
                // Nothing needs remapping when the service already holds the loaded playlist.
                // When the service plays another list, the method returns without touching the
                // service.
                if (target != source) {
                    if (!target.isSameAs(source)) {
                        return;
                    }
                    // When the service list's current index does not point at the item the service
                    // is playing, that item is searched in the new list, first as an item and then
                    // by uri. Example: the service plays "b.mp3", which sits at index 3 of the new
                    // list, so the new list's current index becomes 3.
                    int newTrack = target.getCurrentIndex();
                    if (newTrack == -1
                        || !AudioItem.areSame(target.getItem(newTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem;
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrack = source.indexOf(currentItem);
                            if (newTrack == -1) {
                                newTrack = source.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // A search result of -1 or outside the new list leaves its current index as it
                    // was.
                    if (source.isValidIndex(newTrack)) {
                        source.setCurrentIndex(newTrack);
                    }
                }
                // The new list records the service's playback state, which saveScrollPosition
                // later stores by name.
                source.playerState = audioService.getState();
            }
            // Also reached when the service had no list, so the service takes the new list in
            // every case except the early return above.
            audioService.setPlaylist(source);
            audioService.startIndex = 0;
        }
    }

    /**
     * Update the playlist UI because it changed.
     */

    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            int resId = R.layout.audio_list_row_audio540154;
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, resId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll index is restored each time the list is refreshed.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            // If we want to play a specific track from the launching intent,
            // then attempt to do this now.

            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playingSame)) {
                        playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {

                // Otherwise play the first track if auto-play is pending.

                if (!autoPlayPending) {
                    return;
                }
                boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playingSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * the player's state, reading the playlist and both services through its activity field from a
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio540154 activity;

        /**
         * Update the cache items to match the downloaded files and the player state.
         *
         * @param list Parameters for the task (not used).
         * @return Whether any cache item changed.
         */

        @Override
        protected final Object doInBackground(Object[] list) {
            boolean changed = false;
            // Without both a playlist and a cache service the pass changes nothing and reports
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // The NetworkState flags decide whether cached files are accepted at all and
                // whether queued downloads may start.
                boolean useCachedFiles = NetworkState.canUseCache();
                boolean autoDownload = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean playlistPlaying;
                    playlistPlaying = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list every row is compared against
                    // AudioItem.empty(), so no row is treated as playing.
                    currentItem = playlistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsPlaying = false;
                            itemIsPlaying = item
                                    .matches(currentItem);
                            if (activity.cacheService
                                    .hasItem(fromUri)) {
                                CacheItem cacheItem = activity
                                        .cacheService
                                        .getCacheItem(fromUri);
                                // A record marked complete loses that mark when cached files are
                                // disallowed, it has no file name, or its file no longer exists.
                                if (cacheItem.complete) {
                                    // Check that the downloaded file is still there.

                                    boolean fileAvailable = false;
                                    if (useCachedFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath;
                                        filePath = activity.cacheService
                                                .getFilePath(fromUri);
                                        java.io.File file = new java.io.File(filePath);
                                        fileAvailable = file.exists();
                                    }
                                    if (!fileAvailable) {
                                        // Clear the "complete" status of the item
                                        // since it's no longer there in the cache.

                                        activity.cacheService.setItemComplete(
                                                fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A download that finished but is not yet marked complete
                                    // becomes complete when its file exists and falls back to NONE
                                    // when it does not.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = false;
                                        if (useCachedFiles
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String path;
                                            path = activity.cacheService.getFilePath(
                                                    fromUri);
                                            fileAvailable = new java.io.File(path).exists();
                                        }

                                        if (fileAvailable) {
                                            activity.cacheService.setItemComplete(
                                                fromUri, true);
                                        } else {

                                            // If the file is no longer downloaded,
                                            // then update its state to NONE.

                                            activity.cacheService.setItemState(
                                                fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Start queued downloads if auto-download is on.

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is allowed,
                                // except live streams and items that are not downloadable;
                                // otherwise a record still marked PLAYING or STREAMING that is not
                                // the current track becomes STOPPED.
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService
                                                    .downloadFile(item.uri);
                                        }
                                    }
                                } else {

                                    // Items marked as playing that are not playing now
                                    // are set to stopped.

                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!(playlistPlaying && itemIsPlaying)) {
                                            activity.cacheService.setItemState(
                                                    fromUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Mirror the player state for the current track.

                            if (playlistPlaying && itemIsPlaying) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                }
                                activity.cacheService.setItemState(fromUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; queued downloads and
                    // player states are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (activity.cacheService
                                    .hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getCacheItem(fromUri);
                                if (cacheItem.complete) {
                                    boolean fileAvailable = false;
                                    if (useCachedFiles
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String path;
                                        path = activity.cacheService
                                                .getFilePath(fromUri);
                                        java.io.File file = new java.io.File(path);
                                        fileAvailable = file.exists();
                                    }
                                    if (!fileAvailable) {
                                        // Clear the "complete" status of the item
                                        // since it's no longer there in the cache.

                                        activity.cacheService.setItemComplete(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = false;
                                        if (useCachedFiles
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String path;
                                            path = activity.cacheService.getFilePath(
                                                    fromUri);
                                            java.io.File file = new java.io.File(path);
                                            fileAvailable = file.exists();
                                        }

                                        if (fileAvailable) {
                                            activity.cacheService.setItemComplete(
                                                fromUri, true);
                                        } else {

                                            // If the file is no longer downloaded,
                                            // then update its state to NONE.

                                            activity.cacheService.setItemState(
                                                fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is returned boxed as an Object, which onPostExecute casts back to Boolean.
            return changed;
        }

        /**
         * Update the data source for recycler view if anything changed.
         */

        @Override
        protected final void onPostExecute(Object object) {
            // Runs on the main thread; rows are redrawn only when the pass changed something and
            // was not cancelled.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Update the user interface to reflect audio player state change.
     */

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls become active only while the service plays this screen's list.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The maximum is the track duration, so progress values from getPosition fit
                    // the same scale.
                    seekBar.setMax(duration);
                    String currentNowPlaying = statusText;
                    String no_track = getString(R.string.no_track);
                    // The title is replaced only when there is no title view yet, no title, or the
                    // no-track placeholder, so text set by NOW_PLAYING_TEXT_CHANGED broadcasts is
                    // not overwritten.
                    boolean changeText = titleView == null
                        || currentNowPlaying == null
                        || currentNowPlaying.equals(no_track);
                    if (changeText) {
                        String nextNowPlaying;
                        nextNowPlaying = audioService.getNowPlayingText();
                        setTitleText(nextNowPlaying);
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeString = TimeFormatter.format(total);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    // Polling starts only while playing; progressUpdater stops reposting itself
                    // once playback ends.
                    if (audioService.isPlaying()) {
                        long delay = 1000L;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh; only user drags seek, and only
                // when this list is the one playing, while the time text follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // No player for this playlist: reset the controls.

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
             }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while playing this list; exactly one of the two buttons is visible
        // after each call when both exist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stop the blink timer and make the current time visible again.
     */

    private void stopBlinking() {
        // Before currentTimeView has been looked up the timer is not stopped here.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewHtml(String html) {
        // True for a non-null value that differs from lastBadHtml; a null value counts as not new.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Called when one of the playlist items is clicked.

        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Save the current scroll position into shared preferences.
     */

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        // Get the current scroll position.

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        // Save the current scroll position into the activity preferences.

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The modes file is named by a fixed string rather than by this activity, so any screen
        // using the same name reads the same modes.
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", MODE_PRIVATE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button;
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL resets the icon and dims it, while SHUFFLE only recolours the existing
            // icon with the active colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Resources res;
                    res = getResources();
                    Drawable drawable;
                    int drawableId = R.drawable.ic_shuffle_black_24dp;
                    drawable = res.getDrawable(drawableId);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    drawableId = R.drawable.ic_shuffle_black_24dp;
                    drawable = res.getDrawable(drawableId);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the normal icon in the
            // active colour, and OFF or any other mode shows it dimmed.
            switch (repeatMode) {
                case OFF:
                    Resources res = getResources();
                    Drawable drawable;
                    int drawableId = R.drawable.ic_repeat_black_24dp;
                    drawable = res.getDrawable(drawableId);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    res = getResources();
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    drawable = res.getDrawable(drawableId);
                    view.setImageDrawable(drawable);
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    res = getResources();
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    drawable = res.getDrawable(drawableId);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    drawable = res.getDrawable(drawableId);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Scroll the list back to the saved position.
     */

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved value the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Return whether the audio service is playing this current activity's playlist.
     *
     * @return True if current playlist is playing.
     */

    private boolean isPlayingCurrentPlaylist() {
        boolean playing;
        // False without a service or a playlist; otherwise isSameAs decides.
        playing = audioService != null && playlist != null;
        playing = playing ? playlist.isSameAs(audioService.getPlaylist()) : false;
        return playing;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The order is saved preference, playlist, service and then SEQUENTIAL; since
        // getSavedShuffleMode returns SEQUENTIAL by default whenever preferences exist, the later
        // steps apply only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle, ending with OFF; the saved value again wins whenever
        // preferences exist.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleName = prefs.getString("PLAYLIST_MODE", name);
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = Playlist.RepeatMode.OFF.name();
            String repeatName = prefs.getString("REPEAT_MODE", name);
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    private void startRefreshAnimation() {
        // With a refresh item the action view expands and no pending flag is kept; without one the
        // flag records that onCreateOptionsMenu should start the animation.
        boolean isReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            isReady = false;
        }
        startProgressWhenReady = isReady;
    }

    private void stopRefreshAnimation() {
        // Collapsing and clearing the flag together keeps onCreateOptionsMenu from restarting a
        // finished refresh.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        String externalState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(externalState);
    }

    private boolean hasTelephony() {
        TelephonyManager manager;
        manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than NONE does.
        boolean has = manager == null
            || manager.getPhoneType() != phoneType;
        return has;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 no separate write-settings grant exists, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettings(final int settingsCode,
            final int pendingIndex) {
        // Type and index are stored for onActivityResult, which resumes the action after the
        // system screen closes.
        permissionRequestCode = settingsCode;
        pendingTrackIndex = pendingIndex;
        int msgId = R.string.write_settings_permission_request;
        String message = getString(msgId);
        DialogInterface.OnClickListener listener
            = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    Uri uri;
                    Intent intent;
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String setting = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                            intent = new Intent(setting);
                            // The package uri names the app's hard-coded package, so the system
                            // screen opens this app's own write-settings entry.
                            uri = Uri.parse("package:com.velvino.lguklaprojectoffln");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service plays another list, so that list's events
            // do not change this screen.
            String action = intent.getAction();

            // Only respond to broadcasts while the player is
            // playing this activity's playlist.

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                int playerType = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string, so the service has to send
                // a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls react before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            String title;
                            title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Pausing leaves the position shown and starts the blinking time display;
                    // Playing stops it again.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            boolean noSong = statusText.equals(noTrack);
                            if (!noSong) {
                                setTitleText("");
                            }
                        }
                        break;
                    default:
                }
                // The rows are redrawn after any state change so the row of the current track can
                // reflect it.
                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else {
                if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time follow position broadcasts, defaulting to 0 when the
                    // extra is missing.
                    if (seekBar != null) {
                        String extra = "com.velvino.lguklaprojectoffln.extra.SEEK_POSITION";
                        int defaultPosition = 0;
                        int position = intent.getIntExtra(extra,
                                defaultPosition);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String extra = "com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT";
                        String text = intent.getStringExtra(extra);
                        // An empty text shows the placeholder; a non-empty text arriving while the
                        // service is stopped becomes empty unless the title already shows the
                        // placeholder.
                        if ((text == null) || (text.length() == 0)) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null) {
                            AudioService.PlaybackState state;
                            state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    String noTrack = getString(R.string.no_track);
                                    boolean noSong = statusText.equals(noTrack);
                                    if (!noSong) {
                                        text = "";
                                    }
                                }
                            }
                        }
                        setTitleText(text);
                    } else {
                        // TRACK_CHANGED needs no work here; an ERROR broadcast shows its message
                        // in the title line when one is given.
                        if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
                            if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                                String extra = "com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE";
                                String text = intent.getStringExtra(extra);
                                if (text != null) {
                                    setTitleText(text);
                                }
                            }
                        }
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
     * Keep track of playlist refresh status broadcasts.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Whether the service should take the loaded playlist afterwards.

                boolean playingSame;
                // Computed before the list is replaced: true when the service has no list or its
                // list matches the one being replaced.
                playingSame = audioService != null && (audioService
                    .getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap so the loaded list takes the user's current
                // shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist source = Audio540154_PlaylistManager
                        .getCurrentPlaylist();
                if (source != null) {
                    playlist = source;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track in the new list when
                    // the service plays the same list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right after it is
                    // installed.
                    savePlaylist();
                    // When playingSame holds, the service takes the new instance here as well,
                    // after syncServicePlaylist has done its own hand-over.
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else {
                // A list that could not be loaded, too old or missing for instance, triggers a
                // fresh expansion.
                if ("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {

                    // If playlist was not loaded, then start the playlist refresh.

                    expandPlaylist();
                } else {
                    // Handled like a load except that nothing is saved here, because the expand
                    // intent already asked the manager to save, and the refresh animation stops
                    // even when no list came back.
                    if ("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean playingSame;
                        playingSame = audioService != null && (audioService
                            .getPlaylist() == null || audioService.getPlaylist()
                                .isSameAs(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        // Use the expanded playlist to fill the recycler view.

                        Playlist source = Audio540154_PlaylistManager
                                .getCurrentPlaylist();
                        if (source != null) {
                            playlist = source;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);

                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (playingSame) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        // Turn off the refreshing animation.
                        stopRefreshAnimation();
                    } else {
                        // PLAYLIST_SAVED needs no action; for ERROR only an ERROR_EXPANDING
                        // status, which stops the refresh animation, has an effect.
                        if (!"com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {
                            if ("com.velvino.lguklaprojectoffln.Audio540154.PlaylistManager.broadcast.ERROR"
                                    .equals(action)) {

                                // Get the status of the failed playlist operation.

                                String key;
                                key = "com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS";
                                String status = intent.getStringExtra(key);
                                if (status != null) {
                                    PlaylistStatus playlistStatus;
                                    // valueOf throws for a status string that is not a
                                    // PlaylistStatus name.
                                    playlistStatus = PlaylistStatus.valueOf(status);
                                    switch (playlistStatus) {
                                        case ERROR_EXPANDING:
                                            stopRefreshAnimation();
                                            break;
                                        default:
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
