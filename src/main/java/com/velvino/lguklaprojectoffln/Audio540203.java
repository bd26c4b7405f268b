/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * turns the transport buttons, menus and per-row context menu into intents for AudioService, while
 * a second binding reaches AudioCacheService for downloads. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist and undoes all of that,
 * so service updates reach the screen only between those two calls. Loading, expanding and saving
 * the playlist happen in Audio540203_PlaylistManager, whose broadcasts swap in a fresh Playlist
 * that is then handed to the service. Shuffle and repeat modes persist in shared preferences, and
 * track info, sound setting and sharing run through numbered dialogs and permission request codes.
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
 * The activity is its own click listener for every transport button and is passed three times to
 * PlaylistAdapter (see refreshList) as the item click and context menu listener, so row taps
 * arrive in onItemClick and context menus in onCreateItemContextMenu.
 */
public class Audio540203 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the per-activity preferences from getPreferences; saveListPosition writes all three
     * and restoreListPosition reads back LIST_INDEX.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static boolean controlsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour reported by onToolbarSwatchReady, applied to the music controls bar; it is
     * only updated when that callback reports something other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
     * with R.string.no_track decides whether updatePlaybackUi and the receivers may overwrite the
     * title, and it is saved as "StatusText".
     */
    private String statusText;
    /**
     * Set by playerConnection and cleared only in onDestroy; a disconnect only lowers
     * serviceBound, so nearly every use below checks it for null first.
     */
    private AudioService audioService;
    private Audio540203.AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService from onStart and becomes true again on connect; onStop
     * unbinds only while it is set.
     */
    private boolean cacheBound;
    /**
     * Reached through cacheConnection. When it is null, download and delete requests fall back to
     * startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCache;
    private Audio540203.SetRingtoneReceiver ringtoneReceiver;
    private Audio540203.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it and clears the field.
     */
    private Audio540203.PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in dialog 2. It is saved only while the dialog shows,
     * restored in onCreate with default 0, reset to 0 by showTrackInfo and applied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; a null or empty one hides its heading,
     * divider and text view together. They survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is set before showDialog(3), saved as a parcelable,
     * and a non-null value after recreation makes onCreate request the playlist with max age 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live stream's uri with this value: a match makes onPrepareDialog skip
     * the network fetch and show empty stream info at once. It is saved and restored as
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through Audio540203_PlaylistManager; then
     * onRestart reloads or re-expands and onStop saves. When false the playlist is built once from
     * resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next place that has both a playlist and a bound service starts track 0:
     * onServiceConnected does so unconditionally, refreshList only when the service is stopped or
     * paused on another playlist.
     */
    private boolean refreshPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefreshAction holds; it is null before the menu
     * is built and when the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
     * the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2's OK or cancel. After recreation it makes onCreate
     * load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppDefaults.getAppNameId; it is passed to
     * AppDefaults.getAppName for the fallback share text.
     */
    int defaultMode = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row that wait for a permission answer;
     * -1 means nothing is pending. Every result path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new showToast message replaces the text of the
     * previous one.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarColors: accent tints the play, pause, prev and next
     * icons, the title, the times and active indicators, and secondary tints inactive shuffle and
     * repeat indicators.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only once the connection arrives, while serviceBindRequested marks a
     * bind in flight, so onStart and playTrack never bind twice; onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context menu entries and their handlers; showShareAction decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blink; each blinkTimer tick shows the time label when true, hides it
     * when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; dialog work
     * from fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch, -1 for none. Whichever
     * of onServiceConnected or refreshList first has both playlist and service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player binding: the service is stored and the UI, blink state, shared playlist and any
     * autoplay request are brought in line with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist hand-off so seek bar, times and buttons
            // reflect whatever the service already plays.
            updatePlaybackUi();
            // Pause is otherwise only signalled by a STATE_CHANGED broadcast, so a screen that
            // binds to a service already paused on this playlist starts the blink here.
            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes ours, starting from index 0
                // with auto resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs only if the service is stopped, or paused on some other playlist;
                // `&&` binds tighter than `||`. Example: paused on this same playlist with
                // autoPlayTrack 2 means no restart, yet the index is still dropped to -1.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The service's playlist may have just changed, so the indicators are redrawn from the
            // current modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is first switched to the shared file name, then asked to merge and
            // delete this screen's own cache file, in that order.
            audioCache.switchToFile("audio_cache.dat");
            audioCache.requestMergeAndDelete("Audio540203_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only cacheRequest is cleared here; audioCache and cacheBound keep their values.
            cacheRequest = null;
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick alternates the current time label between visible and invisible; stopBlinking
        // forces it back to visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Self-rescheduling progress tick: it redraws the seek bar and time once, and queues itself
     * again after 1000 ms only while the service is playing, so pausing ends the chain until
     * updatePlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is shown as "0:00"; the bar receives the raw value either
                    // way.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text for one item. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; a remote item then gets " " and its uri appended.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // With no title, the uri alone is used, without the remote suffix; a null item or one
            // with neither title nor uri gives "".
            if (title == null || title.length() <= 0) {
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album and year is present,
                // with ", " between those that are.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " ";
                    nowPlaying = nowPlaying + "(";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", ";
                            nowPlaying = nowPlaying + album;
                            if (hasYear) {
                                nowPlaying = nowPlaying + ", ";
                                nowPlaying = nowPlaying + year;
                            }
                        } else if (hasYear) {
                            nowPlaying = nowPlaying + ", ";
                            nowPlaying = nowPlaying + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", ";
                            nowPlaying = nowPlaying + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }

        // The result goes through the listening_to format unless the text is empty.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, new Object[]{nowPlaying}) : "";
    }

    /**
     * Second stage of setting a sound: the sound type code 1 to 3 doubles as the storage
     * permission request code, so onRequestPermissionsResult can tell which type was asked for,
     * while pendingItemIndex remembers the row.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Without PERMISSION_GRANTED the request goes through the rationale dialog or
        // the system prompt first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Once the user has refused before, a confirm dialog explains the request; OK asks
            // again with the stored code, and Cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button, or cancelling the
                            // dialog, drops the pending choice.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio540203.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which uses pendingItemIndex
                // and then clears both pending fields.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already granted: act at once. Codes other than 1 to 3 do nothing but
            // still clear the pending pair.
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
     * The outcome comes back to PlaylistManagerReceiver: PLAYLIST_LOADED swaps the playlist in,
     * PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.action.LOAD", null, this, Audio540203_PlaylistManager.class);
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540203_playlist.json");
        serviceIntent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The track info steps of the listener and fallback helpers: the finished task is forgotten, the dialog
     * opens scrolled to the top, and no item is pending any more.
     */
    void clearTrackInfo() {
        infoTask = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    void syncTrackInfoPanel() {
        pendingInfoItem = null;
    }

    /**
     * Shows fetched info for item; info may be StreamInfo.empty() or null. The task and pending
     * item are dropped at once, while the dialog work is posted to handler, so callers on other
     * threads only touch plain fields here.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // StreamInfo.empty() is compared by identity and counts as no stream data.
                    // Otherwise the title becomes the item title, two line separators and the song
                    // title, and the status and listener and bitrate lines fill the stream
                    // section.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, new Object[]{info.bitrate}));
                        shoutcastInfo = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections for every item shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; every other mode
     * resets the shuffle drawable and tints it with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    break;
            }

            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's, redraws the indicator, stores
     * the mode's name under "PLAYLIST_MODE" and shows message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Ours is shuffled first, so when both are the same object or already share an
                // order the service playlist is not shuffled again; with no playlist of ours it is
                // always reshuffled.
                boolean needShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // commit writes synchronously; getSavedShuffleMode turns the stored name back into the
        // enum with valueOf.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable
     * with the accent tint; OFF and anything else use the plain drawable with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    break;
            }

            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service first, then our playlist, then the icon, and stores the mode under
     * "REPEAT_MODE"; a null or empty message shows no toast, as with the menu items.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument;
     * back or a touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist. Example: the service plays another screen's list, so play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingOurs = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingOurs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingOurs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no bound cache or an empty path; otherwise the path the cache service maps the
     * uri to is checked on disk.
     */
    private boolean isCachedFileOnDisk(String path) {
        return audioCache != null && path != null && path.length() > 0 && new File(audioCache.getFilePath(path)).exists();
    }

    /**
     * False for null; otherwise true unless the uri equals lastBadHtml, so with lastBadHtml null
     * any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First stage of setting a sound where system settings cannot yet be written: OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues from there.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permIntent.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        startActivityForResult(permIntent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; when the service has no
        // playlist, newPlaylist is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Unless the service already holds newPlaylist itself, its current track is
                // carried over.
                if (servicePlaylist != newPlaylist) {
                    // A different playlist in the service is left alone: the method returns
                    // without calling setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if its item matches the
                    // service's current item; otherwise the current item is looked up in
                    // newPlaylist by item, then by uri, and -1 is used with no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied over, so rows can reflect what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and the real message set afterwards, so the
            // same object serves every later call.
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
     * primaryTextColor -1 means take the accent from the toolbar theme; if that theme attribute
     * cannot be resolved, accent keeps its previous value.
     */
    private void applyToolbarColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
                accentColor = primaryTextColor;
            }
        } else {
            accentColor = primaryTextColor;
        }

        // Secondary starts equal to accent and is replaced by the theme's secondary colour
        // whenever the toolbar theme resolves.
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }

    /**
     * Last stage of setting a sound: storage must be mounted, the playlist present and the row
     * valid; live streams are refused and a ringtone needs phone service. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The outcome comes back as RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total time view is looked up lazily and cached.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Moves our playlist to position, then plays it through the service. Without a bound service,
     * or an item at that position, only the playlist index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, which refreshList and onServiceConnected keep on the
        // same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi rewrite the title from the
            // service.
            trackTitleView = null;
            // When no binding is up, the play intent also serves as the bind intent and the
            // connection callback refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }

    }

    /**
     * Lower-cases "Audio", giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and the callers here only pass the three handled types.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A new empty playlist with this screen's id and current modes is set as the
     * manager's current playlist first, and the refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio540203_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio540203/playlist_23";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio540203_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540203_track_files);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540203_track_titles);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540203_track_descriptions);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540203_track_types);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540203_playlist.json");
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list (creating the adapter on first use), restores the
     * saved scroll position and then handles a pending autoplay or refresh. Without a RecyclerView
     * nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540203));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: autoplay only when the service is stopped, or
            // paused on another playlist; the request is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither autoplay nor a pending refresh there is nothing to start.
                if (!refreshPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, unlike getPreferences, which
     * saveListPosition uses and which is tied to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins; getSavedRepeatMode returns OFF as its default whenever preferences
     * exist, so the playlist, service and OFF fallbacks apply only if getAppPreferences yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * The gate for most playback UI: false while unbound or without a playlist, true only when the
     * service's playlist counts as the same as ours.
     */
    private boolean isPlayingOurPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        } else {
            return false;
        }
    }

    /**
     * From API 23 on, the system must grant writing system settings; earlier versions always
     * return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state with "mounted".
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item in the menu its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean deferRefresh = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferRefresh = false;
        }

        startProgressWhenReady = deferRefresh;
    }

    /**
     * Collapses the refresh action view if the item exists and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the transport area from the service. The seek bar is looked up again on every call
     * because onStop drops it. When the service is not on this playlist, everything resets to 0:00
     * and no_track and blinking stops.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int totalTime;
            String timeText;
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is only replaced when no view is cached, no status exists or it
                    // still reads no_track, so text set by a NOW_PLAYING_TEXT broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from getPosition or getDuration is shown as "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);
                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; only user drags move playback, and
                // only while the service holds this playlist, though the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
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
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are rebound after the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so it is set before
     * the SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.action.SAVE", null, this, Audio540203_PlaylistManager.class);
        intent.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540203_playlist.json");
        Audio540203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs both the timer and the time view; the view is forced visible so a stop in mid-blink
     * never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            String event = getEventPrefix();
            String activity = getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service; setItemAsSound checks the same again.
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio540203_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request 50 from requestWriteSettings is handled: with the permission now granted and a
     * pending sound, the chain resumes at the storage permission stage; otherwise the pending pair
     * is cleared. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons become service intents. Play, pause and stop need a bound service; prev
     * and next fall back to moving our playlist's cursor when the service is not on it.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }

                // Play gives the service our playlist and asks for its current index, or 0 with no
                // playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                startService(intent);
                String event = getEventPrefix();
                String activity = getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.prev) {
                // When the service is not on our playlist, the cursor only moves locally and the
                // rows are rebound; nothing starts playing.
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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

    /**
     * An item id of -1 means no row and goes to super. Groups 1 to 6 come from
     * onCreateItemContextMenu; groups 11 to 19 are handled in the nested switch, and unknown
     * groups also reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            AudioItem audioItem;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The sound chain has up to three stages: write-settings permission, then
                        // storage permission, then setItemAsSound, each resumed from its own
                        // result callback.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // An item that yields no text is shared with the listening_to
                                // format filled with the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, new Object[] {AppDefaults.getAppName(this, defaultMode)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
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
                // Showing dialog 3 triggers onPrepareDialog(3), which starts the fetch for
                // pendingInfoItem.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    Intent cacheIntent;
                    switch (item.getGroupId()) {
                        // Download and then play: only non-live, downloadable items. The play
                        // request is wrapped in a PendingIntent carrying the row index, player
                        // type 0, playlist id, manager prefix, title and a nested PendingIntent
                        // for loading the playlist file.
                        case 11:
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next().
                                    int requestCode = RequestCodes.next();
                                    Playlist currentList = playlist;
                                    String playTitle = audioItem.title;
                                    Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", itemIndex);
                                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                                    if (currentList != null) {
                                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", currentList.id);
                                    }

                                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540203_PlaylistManager.getActionPrefix());
                                    if (playTitle != null && !playTitle.isEmpty()) {
                                        playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", playTitle);
                                    }

                                    Intent loadIntent = Audio540203_PlaylistManager.createLoadIntent(this, "Audio540203_playlist.json");
                                    playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache takes the request directly; otherwise a
                                        // DOWNLOAD intent with autoplay on carries the same
                                        // PendingIntent.
                                        if (audioCache != null) {
                                            audioCache.requestDownload(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            cacheIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                        }

                                        getEventPrefix();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Download only, same filter as group 11, with autoplay off on the intent
                        // path.
                        case 12:
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCache == null) {
                                        cacheIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    } else {
                                        audioCache.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        // Cancelling a download needs a bound cache; without one the entry does
                        // nothing.
                        case 13:
                            if (playlist != null && audioCache != null) {
                                audioItem = playlist.getItem(itemIndex);
                                if (audioItem != null) {
                                    audioCache.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        // Groups 14 and 15 both play the row.
                        case 14:
                        case 15:
                            playTrack(itemIndex);
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            break;
                        // Pause, and stop in group 17, act only when the service holds our
                        // playlist and the row is its current item.
                        case 16:
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            break;
                        // Resetting progress: the current row in the service is sought to 0 and
                        // its stored progress zeroed; any other row only gets its stored progress
                        // zeroed, which needs a bound cache. Rows are rebound only if something
                        // changed.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (audioCache != null) {
                                        audioCache.setItemProgress(playlist.getUri(itemIndex), 0);
                                    }

                                    changed = true;
                                } else if (audioCache != null) {
                                    audioCache.setItemProgress(playlist.getUri(itemIndex), 0);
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
                        // Deleting a cached file goes straight to a bound cache, or through a
                        // DELETE intent when unbound.
                        case 19:
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemIndex);
                                if (audioItem != null) {
                                    if (audioCache == null) {
                                        cacheIntent = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                        startService(cacheIntent);
                                    } else {
                                        audioCache.deleteCached(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }

            return true;
        }
    }

    /**
     * Order matters: the controls are inflated before their buttons are looked up, the
     * RecyclerView and layout manager exist before refreshList, and saved state is read before
     * deciding how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewStub musicControlsStub = null;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio540203_activity_title);
        // The music controls layout is inflated into the stub; if inflation gives nothing, the
        // stub is hidden.
        musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // refreshList and every adapter update later rely on these two fields.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // defaultMode is resolved once per instance from AppDefaults.
        if (defaultMode == -1) {
            defaultMode = AppDefaults.getAppNameId(this);
        }

        boolean needLoad = false;
        // Restoring state: an open info dialog or a fetch in flight makes needLoad true, which
        // later asks for the playlist with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needLoad = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                needLoad = true;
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

            // The deferred refresh animation, the refresh action flag and the expandable flag
            // carry over, so a manager still busy after recreation keeps the same menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Autoplay and the notification flag are read only on a fresh launch, so recreation does
        // not replay a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is already loading or expanding, no new load is sent; the receiver
        // will deliver the playlist when it finishes.
        if (!Audio540203_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540203_track_types, R.array.Audio540203_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a plain launch asks for a playlist no older than 86400000 ms (24
                // hours); with track info open or pending, 0 is passed.
                loadPlaylist(!showingTrackInfo && !needLoad ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the current modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540203/playlist_23";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio540203_track_files, R.array.Audio540203_track_titles, R.array.Audio540203_track_descriptions, R.array.Audio540203_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh launch during a busy manager the expandable and refresh flags are
            // recomputed; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540203_track_types, R.array.Audio540203_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio540203_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display's rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady reports the toolbar's swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields; OK and cancel both clear showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a task exists: it cancels the task, drops the
                        // item and removes the dialog, so the next showDialog(3) builds a fresh
                        // one.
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
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super variant receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList can scroll back after
            // PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String event = getEventPrefix();
                String activity = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service's now-playing text unless it is no_track, plus
                // the uri of a remote current item; without a service track, our playlist's
                // current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String now = audioService.getNowPlayingText();
                    if (now != null && now.length() > 0 && !now.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[] {now});
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(playlist.getCurrentItem());
                }

                // As in the context menu, an empty result falls back to listening_to with the app
                // name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[] {AppDefaults.getAppName(this, defaultMode)});
                }

                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", text);
                startActivity(share);
                handled = true;
                break;
            // The shuffle entries apply the mode without a toast and then report unhandled, so
            // super also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView infoField;
        View infoHeaderView;
        View infoTextLine;
        boolean hasField;
        if (id == 2) {
            // Filling happens only while showingTrackInfo holds and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                infoField = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoField != null) {
                    infoField.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The artist, album, year and stream info sections repeat the same show or hide
                // pattern, differing only in view ids and field.
                infoHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                infoTextLine = trackInfoView.findViewById(R.id.artist_line);
                infoField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                hasField = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasField) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.VISIBLE);
                    }

                    if (infoField != null) {
                        infoField.setText(trackInfoArtist);
                        infoField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.GONE);
                    }

                    if (infoField != null) {
                        infoField.setVisibility(View.GONE);
                    }
                }

                infoHeaderView = trackInfoView.findViewById(R.id.album_heading);
                infoTextLine = trackInfoView.findViewById(R.id.album_line);
                infoField = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasField = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasField) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.VISIBLE);
                    }

                    if (infoField != null) {
                        infoField.setText(trackInfoAlbum);
                        infoField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.GONE);
                    }

                    if (infoField != null) {
                        infoField.setVisibility(View.GONE);
                    }
                }

                infoHeaderView = trackInfoView.findViewById(R.id.year_heading);
                infoTextLine = trackInfoView.findViewById(R.id.year_line);
                infoField = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasField = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasField) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.VISIBLE);
                    }

                    if (infoField != null) {
                        infoField.setText(trackInfoYear);
                        infoField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.GONE);
                    }

                    if (infoField != null) {
                        infoField.setVisibility(View.GONE);
                    }
                }

                infoHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasField = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasField) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.VISIBLE);
                    }

                    if (infoField != null) {
                        infoField.setText(trackInfoShoutcast);
                        infoField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.GONE);
                    }

                    if (infoField != null) {
                        infoField.setVisibility(View.GONE);
                    }
                }

                infoHeaderView = trackInfoView.findViewById(R.id.description_heading);
                infoTextLine = trackInfoView.findViewById(R.id.description_line);
                infoField = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasField = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasField) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.VISIBLE);
                    }

                    if (infoField != null) {
                        infoField.setText(trackInfoDescription);
                        infoField.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description text is laid
                            // out; scrolling at once would use the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoTextLine != null) {
                        infoTextLine.setVisibility(View.GONE);
                    }

                    if (infoField != null) {
                        infoField.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // Live streams go to StreamInfoTask unless their uri matches lastBadHtml, which shows
            // empty info at once; assets go to AssetInfoTask with an opened file descriptor; all
            // other items go to RemoteInfoTask with the uri.
            final AudioItem loadItem = pendingInfoItem;
            if (loadItem != null) {
                if (loadItem.type.isLiveStream()) {
                    if (isNewHtml(loadItem.uri)) {
                        pendingInfoItem = loadItem;
                        Audio540203_StreamInfoListener streamCallback = new Audio540203_StreamInfoListener(this, loadItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {loadItem.uri});
                    } else {
                        showTrackInfo(loadItem, StreamInfo.empty());
                    }
                } else {
                    pendingInfoItem = loadItem;
                    Audio540203_TrackInfoListener callback = new Audio540203_TrackInfoListener(this, loadItem);
                    if (loadItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try {
                            String itemFile = loadItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // An asset path gets the playlist folder as prefix. Example: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or empty folder
                            // leaves the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                itemFile = folder + "/" + itemFile;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(itemFile);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio540203_TrackInfoFallback(this, loadItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {loadItem.uri});
                    }

                }
            } else if (handler != null) {
                handler.post(new Audio540203_TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu menuItem = modeItem.getSubMenu();
            if (menuItem != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = menuItem.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu menuItem = modeItem.getSubMenu();
            if (menuItem != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = menuItem.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio540203_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while dialog 2 shows; otherwise nothing is stored
        // and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's result is kept, so a refused cache binding is retried on the next start
        // and never unbound.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop nulls them after
        // unregistering, so every start and stop pair registers them once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new Audio540203.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new Audio540203.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Audio540203.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the connection arrives too, so the screen shows the no-track state until
        // onServiceConnected redraws it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio540203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling sets isCancelled, which doInBackground checks on every loop step.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight is unbound as well, and both flags reset so onStart binds afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // The views are looked up again after restart; stopping the animation and the blink leaves
        // no visual state hanging.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int primaryTextColor) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action) && "com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Handles manager results: LOADED and EXPANDED adopt the manager's current playlist with this
     * screen's saved modes; LOADED also saves it and restores the blink; NOT_LOADED starts an
     * expansion; an ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist freshPlaylist;
            if (loaded) {
                // Decided against the old playlist before it is replaced: an unbound service, or
                // one holding a different non-null playlist, is not handed the new one at the end.
                // This also keeps audioService non-null at the setPlaylist call below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                freshPlaylist = Audio540203_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    // The loaded file's modes are overwritten with the ones in preferences, so the
                    // toggles stay as the user left them.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist first carries the service's current track into the new
                    // playlist; the explicit setPlaylist below can also hand it over when
                    // syncServicePlaylist returned early.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // As in onServiceConnected, a service already paused on this playlist gets the
                    // blink started here.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                return;
            }

            if ("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption as LOADED, but without saving or blink handling; the refresh animation
            // stops whether or not a playlist arrived.
            if ("com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                freshPlaylist = Audio540203_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velvino.lguklaprojectoffln.Audio540203.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned back into a PlaylistStatus by name; only
                // ERROR_EXPANDING has an effect.
                String msg = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    switch (PlaylistStatus.valueOf(msg)) {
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
     * Applies player broadcasts to the screen; every action is ignored unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }

            String fullText;
            if ("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // STATE_CHANGED carries the state name, turned back into the enum with valueOf.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's now-playing title and the pause button and
                    // resets the time to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the whole transport area, which also restarts the progress
                    // loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change rebinds the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates move the bar and time only while a seek bar is cached.
            if ("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Empty now-playing text becomes no_track; while the service is stopped and a real
            // title shows, the text is blanked instead.
            if ("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                fullText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                if (fullText != null && fullText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        fullText = "";
                    }
                } else {
                    fullText = getString(R.string.no_track);
                }

                setTrackTitle(fullText);
                return;
            }

            // ERROR shows its message in the title when one is given; TRACK_CHANGED does nothing
            // here.
            if (!"com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action)) {
                fullText = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if (fullText != null) {
                    setTrackTitle(fullText);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Read without a null check in both callbacks, so it must be assigned before execute.
         */
        Audio540203 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCache != null) {
                // When NetworkState.canUseCache() is false, every complete item is marked
                // incomplete and every DOWNLOADED item drops to NONE.
                boolean connected = NetworkState.canUseCache();
                boolean onWifi = NetworkState.canDownload();
                if (owner.audioService != null) {
                    boolean isOurs = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // A playlist not held by the service uses a placeholder item as current, and
                    // isOurs false blocks the state update below.
                    AudioItem currentItem = isOurs ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled before every row, so onStop's cancel stops it
                    // between rows.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = owner.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.audioCache.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCache.getCacheItem(uri);
                                // A complete item whose file is gone is marked incomplete;
                                // DOWNLOADED items become complete when present and NONE
                                // otherwise.
                                if (cacheItem.complete) {
                                    if (!(connected && owner.isCachedFileOnDisk(uri))) {
                                        owner.audioCache.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && owner.isCachedFileOnDisk(uri)) {
                                        owner.audioCache.setItemComplete(uri, true);
                                    } else {
                                        owner.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading only when
                                // NetworkState.canDownload() holds and the item is downloadable
                                // and not a live stream.
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCache.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isOurs || !isCurrentItem)) {
                                    owner.audioCache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused.
                            if (isOurs && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // stored state.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCache.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Unbound service: only the disk and connectivity checks run; each unchanged
                    // row is skipped with continue, and every other matched row counts as a
                    // change.
                    int count = owner.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = owner.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCache.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCache.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (connected && owner.isCachedFileOnDisk(uri)) {
                                        continue;
                                    }
                                    owner.audioCache.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && owner.isCachedFileOnDisk(uri)) {
                                        owner.audioCache.setItemComplete(uri, true);
                                    } else {
                                        owner.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCache;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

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

}
