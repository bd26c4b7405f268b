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
 * Acts as the click listener for every transport button and as the item click and context menu
 * listener of the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio540241 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Created when the activity is constructed and used only to post track-info work, so those
     * runnables run after the dialog callback that is currently executing returns.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate; onStart and onStop use it to register and unregister the three receivers,
     * which therefore only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * null, and onStop unregisters and nulls it, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and reset to 0
     * whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The info dialog texts; each is saved in onSaveInstanceState, and a null or empty value hides
     * that section's heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up; onPrepareDialog reads it to choose
     * the task, and a saved non-null value makes onCreate treat the info dialog as being restored.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task; cancelled when dialog 3 is cancelled and in onDestroy, and cleared by
     * showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream whose uri equals this value makes isNewHtml false, so no stream info is
     * fetched and empty info is shown; volatile so a write on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of an action waiting on a
     * permission; -1 in both means nothing is waiting.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    private Audio540241.CacheSyncTask cacheSyncTask;
    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it, and null when the playlist is
     * not expandable.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * then starts it, and the value survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item only for an expandable playlist; set in onCreate and saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; both its buttons clear it, and onCreate uses it to load the
     * playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist; after the service connects it may be replaced by the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean autoPlayOnLoad;
    private boolean retainingConfig;
    /**
     * The control views below are looked up lazily and cached; onStop drops trackTitleView and
     * seekBar so they are found again after the next start.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Player type read from the podcast preferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCache;
    /**
     * One Toast reused by showToast so a new message replaces the text of the shown one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next and the time and title texts, and for active shuffle
     * and repeat indicators; replaced in applyToolbarColors.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; derived from the toolbar theme and
     * accentColor in applyToolbarColors.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; bindPending turns true when bindService is
     * called, so onStop unbinds even if the connection has not yet been made.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Taken from the binder on connect; stays null until then and is cleared in onDestroy, so
     * every use checks it first.
     */
    private AudioService audioService;
    /**
     * Feature switches: the first four decide which long-press entries are added and acted on, and
     * shareActionEnabled decides whether the share action stays in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over the service through serviceRef.get(), which may yield null;
            // the later code checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the seek bar, times and buttons reflect
            // the service's current state first.
            updateSeekBar();
            // A service already paused on this playlist makes the current-time text blink at once,
            // the same as a Paused broadcast would.
            if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkWhilePaused();
            }

            // Reconciles playlists: a non-empty service playlist that isSameAs the local one
            // replaces the local instance so both share index and state; an empty or missing one
            // is given the local playlist.
            if(playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if(svcPlaylist != null && svcPlaylist.size() != 0) {
                    if(playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // The same startIndex and autoResume reset follows the hand-offs in
                        // playTrackAt and the context actions.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio540241.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested through the AutoPlayTrack extra is played only when the
                // service is stopped, or paused on a different playlist, so a track already
                // running here is not restarted; the request is then cleared so a later reconnect
                // does not replay it.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if(autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }

            // Done after the reconciliation because getShuffleMode and getRepeatMode can fall back
            // to the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switches the cache service to "audio_cache.dat" and then asks it to merge
            // "Audio540241_cache.dat" and delete it, in that order.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio540241_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only pendingCache is cleared here; cacheBound and cacheService keep their values.
            pendingCache = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each tick applies the current blinkVisible and then flips it: starting from false the text
     * goes invisible, then visible, then invisible again.
     */
    private BlinkTimer blinkToggler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved and
     * restored; compared with R.string.no_track to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * Track index from the AutoPlayTrack extra, or -1 when no track should be started
     * automatically.
     */
    private int autoPlayTrack = -1;
    /**
     * Re-posts itself every 1000 ms only while the service is playing, so updates stop by
     * themselves on pause or stop; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * -1 until onCreate fills it from AppDefaults.getAppNameId; passed to AppDefaults.getAppName
     * for the share fallback text.
     */
    int toolbarTheme = -1;
    /**
     * Last toolbar swatch color, also used as the music controls background.
     */
    private int toolbarColor;

    /**
     * Builds the share and "now playing" line. Example: title "T", artist "A", album "B" gives "T
     * (A, B)". For remote items, a space and item.path are added. With no title, only the path is
     * used and no brackets appear. The text passes through R.string.listening_to unless it is
     * empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Brackets appear only when at least one of artist, album or year is non-empty;
                // the parts are joined with ", " in that order, e.g. title "T", album "B", year
                // "Y" and no artist give "T (B, Y)", and a year alone gives "T (Y)".
                if(haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if(haveArtist) {
                        title = title + artist;
                        if(haveAlbum) {
                            title = title + ", " + album;
                        }

                        if(haveYear) {
                            title = title + ", " + year;
                        }
                    } else if(haveAlbum) {
                        title = title + album;
                        if(haveYear) {
                            title = title + ", " + year;
                        }
                    } else if(haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // For a remote item the uri follows after one space, e.g. "T (A)" plus " " plus
                // the item's uri.
                if(item.isRemote()) {
                    String separator = "";
                    if(title.length() > 0) {
                        separator = " ";
                    }

                    title = title + separator + item.uri;
                }

                text = title;
            } else {
                // With no title the uri alone is used, without artist, album or year; a null or
                // empty uri leaves the text empty.
                String path = item.uri;
                if(path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty result means there was nothing to describe; callers then substitute the app
        // name wrapped in the same listening_to string.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio540241_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the system "modify system settings" screen
            case 50:
                // The permission is checked again because the user may have left that screen
                // without granting it; when granted the stored action resumes through
                // setTrackAsSound, which may still ask for the storage permission.
                if (canWriteSettings()) {
                    if (this.pendingPermissionCode != -1 && this.pendingPermissionTrack != -1) {
                        setTrackAsSound(this.pendingPermissionCode, this.pendingPermissionTrack);
                    }
                } else {
                    // Refused: the waiting action is dropped so a later result cannot run it.
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        // Every request code, 50 included, is passed on to the superclass as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands the local playlist to the service and starts it with the play action
                // at the playlist's current index, or index 0 when there is no playlist; nothing
                // happens before the service is connected.
                if(this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Pause and stop are sent as intents to the service rather than called on it
                // directly.
                if(this.audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist,
                // otherwise the local playlist advances with reason MANUAL and nothing plays.
                if(this.isPlaylistPlaying()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The menu item id holds the track index and the group id holds the action. Groups 1 to 4 and
     * 6 are added in onCreateItemContextMenu. Groups 11 to 19 are handled here as well. An id of
     * -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        AudioItem audioItem;
        if(trackIndex != -1) {
            Intent intent;
            int group=item.getGroupId();
            switch(group)
            {
                // pendingInfoItem is set before showDialog(3) because onPrepareDialog for dialog 3
                // reads it to choose which info task to start.
                case 6:// Track info
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null) {
                            pendingInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone, notification and alarm share one pattern: when the app may write
                // system settings the sound is set at once, otherwise the user is first sent to
                // the settings permission screen and onActivityResult resumes the action.
                case 1:
                    if(ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the track's now-playing text, or the app name in the listening_to
                    // string when that text is empty; a missing item or playlist shows a toast and
                    // shares nothing.
                    if(shareEnabled) {
                        intent = null;
                        if(playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if(shareItem != null) {
                                String nowPlaying = getNowPlayingText(shareItem);
                                if(nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, toolbarTheme));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:// Download media and play it when done
                    if(playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams can be downloaded;
                        // anything else is ignored silently.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones, since PendingIntent.getService returns an existing one for an
                            // equal intent and request code.
                            int intentId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // The play intent that runs when the download finishes: track index,
                            // player type 0, playlist id, playlist manager action prefix, the
                            // title when non-empty, and a PendingIntent that reloads
                            // "Audio540241_playlist.json".
                            Intent serviceIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, Audio540241.this, AudioService.class);
                            serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540241_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                            }
                            Intent reloadIntent = Audio540241_PlaylistManager.createLoadIntent(Audio540241.this, "Audio540241_playlist.json");
                            serviceIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio540241.this, RequestCodes.next(), reloadIntent, 0));

                            PendingIntent playPending = PendingIntent.getService(Audio540241.this, intentId, serviceIntent, 0);

                            // A bound cache service gets the download request directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same autoplay PendingIntent.
                            if (playPending != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, true, playPending);
                                } else {
                                    intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", playPending);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:// Download only
                    if(playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download only: the same direct or intent path as above, with
                            // AUTOPLAY false and no play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:// Stop download
                    // Cancelling needs the bound cache service; with none the request does
                    // nothing.
                    if(playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:// Play track
                case 15:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:// Pause
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; other rows are ignored.
                    if(this.audioService != null && playlist != null) {
                        if(playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:// Stop now
                    if(this.audioService != null && playlist != null) {
                        if(playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 18: // Start again
                    // Start again on the current track also seeks to 0; for any other track only
                    // the stored progress is reset, and only when the cache service is bound; rows
                    // are redrawn when something changed.
                    if(this.audioService != null && playlist != null) {
                        boolean dirty=false;
                        if(playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(cacheService!=null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            dirty=true;
                        } else if(cacheService!=null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            dirty=true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;


                // Deletes the cached file for the track, directly through the bound cache service
                // or by starting it with a DELETE intent.
                case 19:// Delete download
                    if(playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups fall through to the superclass, as does an id of -1.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every known group reports the item as handled, even when its action did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio540241_activity_title);
        // The music controls live in a ViewStub; it is given the music_controls layout and
        // inflated here, and hidden if inflation returned nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if(musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Both buttons are looked up only when not already cached, and each found button routes
        // its clicks to onClick.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: the result is used without a null check here and
        // in several later methods.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set only while still -1, so the first value is kept.
        if(toolbarTheme == -1)
            toolbarTheme = AppDefaults.getAppNameId(this);

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            // The info dialog is being restored when it was showing or when a fetch was pending at
            // save time.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once rather than waiting for the service.
            if(this.statusText != null) {
                this.setTrackTitleText(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Read only on first creation, so a recreated activity does not restart the autoplay
        // request.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayOnLoad = false;
        // When the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist later.
        if(!Audio540241_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540241_track_types, R.array.Audio540241_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; while the info dialog is showing or being restored the
                // maximum age passed is 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot expand is built directly from the four resource arrays
                // with the fixed id, the saved shuffle and repeat modes and this class as owner,
                // then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540241/playlist_30";
                builder = builder.fromResources(this, R.array.Audio540241_track_files, R.array.Audio540241_track_titles, R.array.Audio540241_track_descriptions, R.array.Audio540241_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On first creation the expandable flag is still computed so the refresh action
            // appears; after recreation the saved flag is kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio540241_track_types, R.array.Audio540241_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion shows the spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // broadcast stops.
            if(Audio540241_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change the music volume
        // while this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read from its default display.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors are resolved from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch(id) {
            // Dialog 2 shows the track info; both OK and cancel clear showingTrackInfo so it is
            // not restored after recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio540241.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio540241.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown while info loads; cancelling it
            // stops the task, forgets the item and removes the managed dialog.
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio540241.this.infoTask != null) {
                            Audio540241.this.infoTask.cancel(true);
                            Audio540241.this.infoTask = null;
                            Audio540241.this.pendingInfoItem = null;
                            Audio540241.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                // Ids other than 2 and 3 are left to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if(this.shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist; a spinner requested before the
        // menu existed is started now that the item is available.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the task means AsyncTask skips onPostExecute, so no result reaches this
        // destroyed activity.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshed list can return
                // to it.
                this.saveListScroll();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries count as handled only with a playlist; without one the item goes
            // to the superclass.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the current item's uri for remote items, e.g. text "Song" gives the
                // listening_to string for "Song", a space, then the uri.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if((this.playlist != null) && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                // The app name in the listening_to string is the last fallback, so the shared text
                // is never empty.
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.toolbarTheme));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // handled stays false for the shuffle entries, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and the playlist's player state and current index are written on every
        // pause.
        this.saveListScroll();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        TextView tv;
        if(id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists; an empty
            // title shows the track_has_no_title string.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                // Artist, album, year, trackInfoShoutcast and description are each shown as a
                // heading, a line and a text view, all visible when the value is non-empty and all
                // gone otherwise.
                View labeltv = this.trackInfoView.findViewById(R.id.artist_heading);
                View valuetv = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.VISIBLE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.GONE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labeltv = this.trackInfoView.findViewById(R.id.album_heading);
                valuetv = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.VISIBLE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.GONE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labeltv = this.trackInfoView.findViewById(R.id.year_heading);
                valuetv = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.VISIBLE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.GONE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labeltv = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                valuetv = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.VISIBLE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.GONE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labeltv = this.trackInfoView.findViewById(R.id.description_heading);
                valuetv = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.VISIBLE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.VISIBLE);
                    }

                    if(tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text,
                        // when the scroll view has content height to scroll within.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Audio540241.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(labeltv != null) {
                        labeltv.setVisibility(View.GONE);
                    }

                    if(valuetv != null) {
                        valuetv.setVisibility(View.GONE);
                    }

                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if(id == 3) {
            // Dialog 3 starts the fetch that matches the pending item: stream info for live
            // streams, asset info for assets, remote info for everything else.
            final AudioItem infoItem = this.pendingInfoItem;
            if(infoItem != null) {
                // A live stream whose uri matches lastBadHtml skips the network and shows empty
                // stream info, which leaves only title and description.
                if(infoItem.type.isLiveStream()) {
                    if(this.isNewHtml(infoItem.uri)) {
                        Audio540241_StreamInfoListener listener = new Audio540241_StreamInfoListener(this, infoItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{infoItem.uri});
                    } else {
                        this.showTrackInfo(infoItem, StreamInfo.empty());
                    }
                } else {
                    Audio540241_TrackInfoListener infoListener = new Audio540241_TrackInfoListener(this, infoItem);
                    String assetPath;
                    if(infoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        this.infoTask = assetInfoTask;

                        try {
                            // Asset paths are prefixed by the playlist folder when one is set,
                            // e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
                            assetPath = infoItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.pendingInfoItem = null;
                            // The no-info runnable is posted so it runs after showDialog(3) has
                            // finished showing dialog 3.
                            if(this.handler != null) {
                                this.handler.post(new Audio540241_TrackInfoFallback(this, infoItem));
                            }
                        }
                    } else {
                        // Remote items get their info from the uri on a background task.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{infoItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio540241_TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the current mode, SEQUENTIAL mapping to
        // the off entry and any other mode to the on entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                subItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subItem = submenu.findItem(id);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types setTrackAsSound passes as its request code; a
        // grant resumes the stored track with the matching RingtoneManager type, and a denial does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting action is cleared whatever the outcome, so it cannot run twice.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded on return: EXPANDED status expands again, SAVED
        // reloads a saved file at most one day old, other statuses do nothing.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio540241_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Marks that a configuration change is keeping this instance's data; onPause clears the
        // flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a fetch is pending; its presence makes onCreate treat the info dialog as
        // being restored.
        if(this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it is showing; otherwise no value is
        // stored and onCreate reads the default 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, then binds once. The flag BIND_AUTO_CREATE means
     * binding creates the service if needed.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference changed elsewhere applies when the activity
        // returns.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // bindPending blocks a second bind while the first connection is still on its way.
        if(!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the bindService result, so a failed bind stays false and is tried again
        // on the next start.
        if (!this.cacheBound)
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter;
        // Hears the audio service's state, now-playing text, position, track and error broadcasts.
        if(this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Hears the ringtone service's done and error broadcasts.
        if(this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Hears the playlist manager's loaded, not loaded, saved, expanded and error broadcasts.
        if(this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // The audio service is usually not connected yet here, so this resets the controls to the
        // no-track state until onServiceConnected calls it again.
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding it.
        if(this.playlistExpandable && !Audio540241_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A pending bind is unbound as well, since bindService was already called for it.
        if(this.serviceBound || this.bindPending) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; the spinner and blinking
        // stop with the screen.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
        this.stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        // -1 means no swatch; a real swatch becomes the toolbar color and the music controls
        // background, and applyToolbarColors then uses the passed text color.
        if(swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout llMediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMediaControls != null)
                llMediaControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(titleTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses its action as the group and the track index as the item id, which
        // onContextItemSelected decodes; invalid indexes produce an empty menu.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; notification, alarm and share depend only on
            // their switches.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void applyToolbarColors(int swatchRgb) {
        // -1 resolves the accent from the primary color of the toolbar theme; if that theme
        // attribute does not resolve, the previous accent is kept.
        if(swatchRgb == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            this.accentColor = swatchRgb;
        }

        // The secondary color starts equal to the accent and is refined from the theme when it
        // resolves.
        this.secondaryColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.accentColor);
        }

        // Play, pause, previous and next icons and the title and time texts use the accent;
        // shuffle and repeat use the secondary color until their indicators are updated.
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(this.accentColor);
        }

        ImageView icon = (ImageView) this.findViewById(R.id.prev);
        if(icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.next);
        if(icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if(icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView) this.findViewById(R.id.time_total);
        if(timeTotalText != null) {
            timeTotalText.setTextColor(this.accentColor);
        }

    }

    /** Sets a track as ringtone (1), notification (2) or alarm (3) sound,
     *  asking for the storage permission first when it is missing. */
    private void setTrackAsSound(final int type, final int index) {
        // The type and track are stored first because the permission result arrives later in a
        // separate callback.
        pendingPermissionCode = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, a confirm dialog comes first, and its OK requests
            // the permission using the stored code; cancel or dismiss drops the waiting action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio540241.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), okClickListener, cancelListener);
                return;
            }
            // The sound type is used as the request code so onRequestPermissionsResult can tell
            // which sound to set.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Ringtone service types: 1 ringtone, 2 notification, 4 alarm
        switch (type) {
            case 1:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the service is started, so a later permission result cannot repeat the
        // action.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Stored before the dialog so onActivityResult can resume the same action after the
        // settings screen.
        pendingPermissionCode = type;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for this app's package and waits for request
                        // code 50; cancel or dismiss clears the waiting action.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        Audio540241.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so the which argument tells OK from cancel.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void startSetRingtoneService(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and telephony for ringtones; each failure shows a toast and
        // stops.
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Maps RingtoneManager types to display names, e.g. TYPE_NOTIFICATION gives
        // R.string.notification_sound; any other type throws IllegalArgumentException.
        if(type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The track info steps of the listener and fallback helpers: the finished task is forgotten, the dialog
     * opens scrolled to the top, and no item is pending any more.
     */
    void clearInfoTask() {
        this.infoTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearPendingInfoItem() {
        this.pendingInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Task and item are cleared at once; the dialog work is posted so it runs after the
        // current callback returns.
        this.infoTask = null;
        this.pendingInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed before dialog 2 opens, with the fields filled and the
                    // scroll reset to the top first.
                    Audio540241.this.removeDialog(3);
                    Audio540241.this.fillStreamTrackInfo(item, info);
                    Audio540241.this.trackInfoScrollY = 0;
                    Audio540241.this.showingTrackInfo = true;
                    Audio540241.this.showDialog(2);
                    Audio540241.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Real stream info puts the song title under the item title after two line separators,
        // e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune"; an empty song title
        // leaves the item title alone.
        if(info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined by the line separator.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Stream info has no artist, album or year, so those rows are hidden; the description
        // comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url) {
        // A null uri counts as not new, so no stream fetch starts for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service reports.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch (mode) {
                // SEQUENTIAL resets the icon and uses the secondary color; SHUFFLE keeps the icon
                // and uses the accent.
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            // Choosing SHUFFLE reshuffles the local playlist immediately.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if(audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when there is no local playlist or
            // hasSameOrder reports that their orders differ.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // Stored as the enum name under PLAYLIST_MODE; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu passes null, so menu changes show no toast while button changes do.
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch (mode) {
                // OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one
                // icon in the accent, ALL_TRACKS the plain icon in the accent.
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference, in that order.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service plays this playlist; exactly
        // one of the two buttons is visible afterwards.
        boolean showPause = playing && isPlaylistPlaying();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText changes even when the view is missing, so the saved state and later
        // comparisons see the new text.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        if(playlist != null) {
            // The local current index moves even when nothing can be played.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is
        // connected.
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar put the service's now-playing
            // text into the title.
            trackTitleView = null;
            // If the binding was lost, the play intent is also used to bind again;
            // onServiceConnected then refreshes the controls.
            if(!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540241_PlaylistManager.class);
        // An empty playlist with the fixed id, current modes and this class as owner is handed to
        // the manager before it expands from the resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio540241/playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio540241_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540241_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540241_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540241_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540241_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540241_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save itself.
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as item click and context menu
        // listener; later calls swap the playlist into it.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540241));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if(playlist != null && audioService != null) {
            // The same autoplay rule as on service connect: a requested track plays only when the
            // service is stopped or paused on another playlist, and the request is cleared
            // afterwards.
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!autoPlayOnLoad) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One preferences file with a fixed name holds the modes, while the list scroll uses
        // getPreferences, which is private to this activity class.
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode wins; since the stored default is OFF, the playlist and service fallbacks
        // apply only when no preferences object is returned.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Missing entries read as SEQUENTIAL; the shuffle fallbacks behave like the repeat ones.
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListScroll() {
        if(layoutManager != null) {
            // -1 means no row is completely visible and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null) {
                        // The playlist's player state and current index are stored beside the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void blinkWhilePaused() {
        if(blinkToggler != null) {
            blinkToggler.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        boolean pending;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshSpinner() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again each time because onStop drops the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The bar is active only when the service plays this playlist; otherwise every control
            // resets to the no-track state.
            if(audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // the placeholder is showing.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // -1 from the service shows "0:00" for both position and total time.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is playing; the time
                        // text follows the drag in either case.
                        if(fromUser && Audio540241.this.audioService != null) {
                            if(Audio540241.this.isPlaylistPlaying()) {
                                Audio540241.this.audioService.seekTo(progress);
                            }
                            Audio540241.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The no-track state: disabled bar, play button shown, zero times, placeholder title,
            // blinking stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        // Nothing happens before the time view has been found; afterwards the text is left
        // visible.
        if(blinkToggler != null && currentTimeView != null) {
            blinkToggler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Hands the freshly loaded playlist to the audio service, keeping the current track position. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null) {
                // Prepares the Playlist class before the comparison that follows.
                Playlist.prepare();
                if(svcPlaylist != newPlaylist) {
                    // A different playlist is left alone and the service keeps its own.
                    if(!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's index no longer points at the item it is playing, the
                    // item is looked up in the new list, first as an equal item and then by uri;
                    // e.g. "b.mp3" at index 2 that moved to index 3 yields 3.
                    int svcTrack = svcPlaylist.getCurrentIndex();
                    if(svcTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            svcTrack = newPlaylist.indexOf(currentItem);
                            if(svcTrack == -1) {
                                svcTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            svcTrack = -1;
                        }
                    }
                    // Only a valid index is applied, so a vanished track leaves the new playlist's
                    // index unchanged.
                    if(newPlaylist.isValidIndex(svcTrack)) {
                        newPlaylist.setCurrentIndex(svcTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever a service exists and the service playlist is null, newPlaylist
            // itself, or the same playlist with its index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        // The playlist is passed to the manager through setLoadedPlaylist before the SAVE intent,
        // which carries only the file name.
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.action.SAVE", null, this, Audio540241_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540241_playlist.json");
        Audio540241_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
        // expansion.
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.action.LOAD", null, this, Audio540241_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540241_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Runs on a background thread to match the cache service's records with the files present, the
     * network and the player, and reports whether any record changed; owner must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio540241 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.owner.cacheService != null) {
                boolean cacheNetworkAvailable = NetworkState.canUseCache();
                boolean downloadNetworkAvailable = NetworkState.canDownload();
                if(this.owner.audioService != null) {
                    // The track the service is playing counts only when the service plays this
                    // playlist; otherwise an empty item stands in for it.
                    boolean playlistPlaying = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem playingTrack = playlistPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();

                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if(track != null) {
                            String filePath = track.uri;
                            boolean isPlaying = track.matches(playingTrack);
                            if(this.owner.cacheService.hasItem(filePath)) {
                                CacheItem item = this.owner.cacheService.getCacheItem(filePath);
                                // A complete record whose file is missing, or whose cache the
                                // network state does not allow, is marked incomplete.
                                if(item.complete) {
                                    if(!(cacheNetworkAvailable && this.owner.isCachedFilePresent(item.fileName))) {
                                        this.owner.cacheService.setItemComplete(filePath, false);
                                        changed = true;
                                    }
                                } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheNetworkAvailable && this.owner.isCachedFilePresent(item.fileName)) {
                                        this.owner.cacheService.setItemComplete(filePath, true);
                                    } else {
                                        this.owner.cacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // Queued downloads start only when downloading is allowed and the
                                // track can be downloaded; a PLAYING or STREAMING record for a
                                // track not being played here becomes STOPPED.
                                if(downloadNetworkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.owner.cacheService.downloadFile(track.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isPlaying)) {
                                    this.owner.cacheService.setItemState(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The played track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if(playlistPlaying && isPlaying) {
                                CacheItem.CacheState newState;
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setItemState(filePath, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completeness checks run; play states are
                    // not touched.
                    int size = this.owner.playlist.size();

                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if(track != null) {
                            String filePath = track.uri;
                            if(this.owner.cacheService.hasItem(filePath)) {
                                CacheItem item = this.owner.cacheService.getCacheItem(filePath);
                                if(item.complete) {
                                    if(cacheNetworkAvailable && this.owner.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemComplete(filePath, false);
                                } else {
                                    if(item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheNetworkAvailable && this.owner.isCachedFilePresent(item.fileName)) {
                                        this.owner.cacheService.setItemComplete(filePath, true);
                                    } else {
                                        this.owner.cacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.owner.playlist != null) {
                AudioCacheService svc = this.owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            if(!this.isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service is updated only when
                // it exists and has no playlist or plays the same playlist as the old local one.
                boolean updateService = true;
                if(Audio540241.this.audioService == null || Audio540241.this.audioService.getPlaylist() != null && !Audio540241.this.audioService.getPlaylist().isSameAs(Audio540241.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio540241.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio540241.this.getShuffleMode();
                Playlist newPlaylist = Audio540241_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null) {
                    // The loaded playlist takes the saved repeat and shuffle modes, is synced with
                    // the service, shown, and saved back through the manager.
                    Audio540241.this.playlist = newPlaylist;
                    Audio540241.this.playlist.repeatMode = repeatMode;
                    Audio540241.this.playlist.shuffleMode = shuffleMode;
                    Audio540241.this.syncServicePlaylist(Audio540241.this.playlist);
                    Audio540241.this.refreshPlaylistView();
                    Audio540241.this.updateModeIndicators();
                    Audio540241.this.savePlaylist();
                    if(updateService) {
                        Audio540241.this.audioService.setPlaylist(Audio540241.this.playlist);
                        Audio540241.this.audioService.startIndex = 0;
                    }

                    Audio540241.this.updateSeekBar();
                    if(Audio540241.this.audioService != null && Audio540241.this.isPlaylistPlaying()
                            && Audio540241.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio540241.this.blinkWhilePaused();
                    }
                }
            } else if("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                Audio540241.this.expandPlaylist();
            } else if("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist except the save, which the manager does
                // itself after expanding; the spinner stops even when no playlist arrived.
                boolean updateService = true;
                if(Audio540241.this.audioService == null || Audio540241.this.audioService.getPlaylist() != null && !Audio540241.this.audioService.getPlaylist().isSameAs(Audio540241.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio540241.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio540241.this.getShuffleMode();
                Playlist newPlaylist = Audio540241_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null) {
                    Audio540241.this.playlist = newPlaylist;
                    Audio540241.this.playlist.repeatMode = repeatMode;
                    Audio540241.this.playlist.shuffleMode = shuffleMode;
                    Audio540241.this.syncServicePlaylist(Audio540241.this.playlist);
                    Audio540241.this.refreshPlaylistView();
                    Audio540241.this.updateModeIndicators();
                    if(updateService) {
                        Audio540241.this.audioService.setPlaylist(Audio540241.this.playlist);
                        Audio540241.this.audioService.startIndex = 0;
                    }
                }

                Audio540241.this.stopRefreshSpinner();
            } else if("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.velvino.lguklaprojectoffln.Audio540241.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws if the STATUS text is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio540241.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Broadcast receiver for listening to 'set ringtone complete' broadcast
     *  from {@link SetRingtoneService}. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if(Audio540241.this.isPlaylistPlaying()) {
                String statusStr;
                if("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                    statusStr = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                    intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusStr);
                    switch (status) {
                        // Preparing shows the service's title, the pause button and a zeroed
                        // position.
                        case Preparing:
                            if (Audio540241.this.audioService != null)
                                Audio540241.this.setTrackTitleText(Audio540241.this.audioService.getNowPlayingText());
                            Audio540241.this.updatePlayPauseButtons(true);
                            Audio540241.this.stopBlinking();
                            if (Audio540241.this.seekBar != null)
                                Audio540241.this.seekBar.setProgress(0);
                            Audio540241.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped zeroes the bar and clears a real title, but leaves the no-track
                        // placeholder in place.
                        case Stopped:
                            Audio540241.this.resetSeekBar();
                            Audio540241.this.updatePlayPauseButtons(false);
                            Audio540241.this.stopBlinking();
                            if (Audio540241.this.statusText != null && !Audio540241.this.statusText.equals(Audio540241.this.getString(R.string.no_track)))
                                Audio540241.this.setTrackTitleText("");
                            break;
                        // Playing runs the full updateSeekBar, which also restarts the
                        // once-a-second progress updates.
                        case Playing:
                            Audio540241.this.updateSeekBar();
                            Audio540241.this.updatePlayPauseButtons(true);
                            Audio540241.this.stopBlinking();
                            break;
                        // Paused shows the play button and starts the time text blinking.
                        case Paused:
                            Audio540241.this.updatePlayPauseButtons(false);
                            Audio540241.this.blinkWhilePaused();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so each row can show the new state.
                    RecyclerView.Adapter adapter = Audio540241.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio540241.this.seekBar != null) {
                        // The seek position is in milliseconds, the same unit the seek bar's max
                        // takes from getDuration.
                        int milliseconds = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                        Audio540241.this.seekBar.setProgress(milliseconds);
                        Audio540241.this.setCurrentTimeText(TimeFormatter.format(milliseconds));
                    }
                } else if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    statusStr = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track placeholder; while the service is stopped,
                    // any other text clears a shown real title instead.
                    if(statusStr == null || statusStr.length() == 0) {
                        statusStr = Audio540241.this.getString(R.string.no_track);
                    } else if(Audio540241.this.audioService != null) {
                        if(Audio540241.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(Audio540241.this.statusText != null) {
                                if(!Audio540241.this.statusText.equals(Audio540241.this.getString(R.string.no_track))) {
                                    statusStr = "";
                                }
                            }
                        }
                    }

                    Audio540241.this.setTrackTitleText(statusStr);
                } else if ("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text; a missing message changes nothing.
                    statusStr = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                    if(statusStr != null) {
                        Audio540241.this.setTrackTitleText(statusStr);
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
}
