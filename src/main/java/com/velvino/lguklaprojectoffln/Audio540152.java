/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle,
 * repeat and a seek bar. The playlist is either built directly from resource arrays or loaded and
 * expanded by the playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback is handed to a bound AudioService; its state returns through
 * AudioServiceReceiver, and progressUpdater polls the position once a second while playing.
 * Download state comes from a separately bound AudioCacheService. onStart binds both services and
 * registers the receivers, and onStop undoes all of it; most methods therefore null-check
 * audioService, audioCacheService and playlist, which stay null until a connection or broadcast
 * arrives.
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
 * The activity is its own click, list-item and context-menu listener, so refreshList passes this
 * same object to the PlaylistAdapter three times. The context-menu group id picks the action and
 * the item id carries the track position.
 */
public class Audio540152
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * The screen's own playlist, null until onCreate builds it from resources or a playlist
     * manager broadcast delivers one. After onServiceConnected it may be the very same object the
     * service holds, so changes to its index or modes are then seen by the service too.
     */
    private Playlist playlist;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Reloaded from the stored player preference in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starting value only; applyThemeColors replaces it in onCreate and again whenever a toolbar
     * swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Taken from the binder's serviceRef when the connection completes, and set back to null in
     * onDestroy. Every use checks for null because clicks and broadcasts can arrive before binding
     * finishes.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection completes; CacheSyncTask, isCacheFileAvailable and several
     * context-menu actions fall back to starting the cache service by intent when it is still
     * null.
     */
    private AudioCacheService audioCacheService;
    private CacheRequest cacheObserver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only when the
     * connection completes. onStart checks both so it never binds twice while a bind is pending,
     * and onStop unbinds when either is set. cacheBound stores the value bindService returned for
     * the cache service.
     */
    private boolean serviceBound = false, bindRequested = false, cacheBound;
    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Flipped on every blink tick; the tick shows or hides the label according to the value before
     * the flip.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks
     * (showTrackInfo and the asset-error path) touch dialogs on that thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                // When labelVisible is false the label is hidden and the flag becomes true, so
                // successive ticks alternate invisible, visible, invisible.
                if(labelVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself every 1000 ms for as long as
     * isPlaying holds. The first post comes from updateSeekBar; once playback stops the chain ends
     * by itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Stops the loop once the service reference is gone, for example after onDestroy.
            if(audioService == null)
                return;

            if(seekBar != null)
            {
                int pos = audioService.getPosition();
                // A position of -1 means the service has no position to report, so the time label
                // falls back to 0:00.
                if(pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Reschedules only while playing, so a paused or stopped track leaves the seek bar
                // frozen at its last value.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's playlist,
     * then runs any autoplay request that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; the service object is read from its serviceRef.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it compares against whichever
            // playlist this screen held when the connection arrived.
            updateSeekBar();

            // Restarts the blinking time label when reconnecting to a track of this playlist that
            // is already paused.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTimeBlink();

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that holds a non-empty playlist matching this one keeps its instance,
                // and the screen adopts it so both share one object and one current index. A
                // non-empty playlist that does not match is left untouched in the service.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Both the adopt and the hand-over branches reset startIndex to 0 and turn
                        // auto-resume off.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }else
                {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack comes from the launch intent's AutoPlayTrack extra, with -1
                // meaning none. With AutoPlayTrack=2 and the service stopped, playTrack(2) runs; a
                // track that is already playing, or paused on this same playlist, is not
                // restarted.
                if(autoPlayTrack >= 0)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared after one attempt so a later reconnection does not play the track
                    // again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }else if(autoPlayPending)
                {
                    // With no specific track requested, a pending autoplay starts from the first
                    // track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are read back from the stored preferences, not from the service, so they
            // match the last choice the user made.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service that keeps each track's download record.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to the shared cache file name first, then passes this screen's
            // own cache file name to requestMergeAndDelete.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio540152_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only cacheObserver is cleared here; cacheBound and audioCacheService keep their
            // values until onStop.
            cacheObserver = null;
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private int displayRotation = -1;
    /**
     * Read from the launch intent only on first creation, never from saved state, so a rotation
     * does not replay the autoplay.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors whatever setTrackTitle last showed; it is saved across recreation and compared with
     * R.string.no_track to decide whether the title should be refreshed or cleared.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * pendingPermissionRequest holds 1, 2 or 3 (ringtone, notification, alarm, matching the
     * context-menu group ids) and is also used as the permission request code;
     * pendingPermissionTrack holds the playlist index. Both are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sAutoStart = true;
    /**
     * playlistExpandable says the playlist comes from the manager service instead of plain
     * resources; it decides whether onStop saves the playlist and onRestart checks the manager
     * status. retainingInstance is true between onRetainCustomNonConfigurationInstance and the
     * next onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;
    /**
     * True while the track info dialog (id 2) is up; saved in onSaveInstanceState and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so after recreation
     * onCreate sees it and the fetch restarts when the progress dialog is shown again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Holds the URI whose status fetch last failed with NOT_STATUS or NO_BODY, so the next request
     * for the same stream skips the network. It is written from the task's error callback, and
     * volatile makes each write visible to every thread.
     */
    volatile String lastBadHtml;
    /**
     * The refresh action whose expanded action view serves as a progress indicator; null when the
     * refresh action was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressRunning means a progress indicator was asked for before the refresh menu item
     * existed, so onCreateOptionsMenu must start it. needRefreshAction decides whether the refresh
     * item stays in the menu.
     */
    private boolean progressRunning, needRefreshAction;
    /**
     * Set in onCreate when still -1; it picks the app name used as fallback share text.
     */
    int stationId = -1;

    /**
     * Builds the share text. Title "T", artist "A" and year "Y" give "T (A, Y)", album "B" alone
     * gives "T (B)", and a remote item also gets " <uri>" appended. Without a title the URI is
     * used. A non-empty result is wrapped in R.string.listening_to; an empty one stays empty.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Starts empty so an item that is null, or has neither title nor URI, produces an empty
        // result.
        String result = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Artist and year without album give "T (A, Y)", because the year is appended
                // inside the artist branch.
                if(hasArtist || hasAlbum || hasYear)
                {
                    result = title + " (";
                    if(hasArtist)
                    {
                        result += artist;
                        if(hasAlbum)
                            result += ", " + album;
                        if(hasYear)
                            result += ", " + year;
                    }else if(hasAlbum)
                    {
                        // Album and year without artist give "T (B, Y)".
                        result += album;
                        if(hasYear)
                            result += ", " + year;
                    }else if(hasYear)
                    {
                        // Year alone gives "T (Y)".
                        result += year;
                    }

                    result += ")";
                }else
                    result = title;

                // The URI is appended here only when a title exists; the untitled branch already
                // uses the URI alone.
                if(item.isRemote())
                {
                    if(result.length() > 0)
                        result += " ";
                    result += item.uri;
                }

            }else
            {
                // With no title the bare URI is used, and nothing else about the item is added.
                String url = item.uri;
                if(url != null && url.length() > 0)
                    result = item.uri;
            }
        }

        // The formatting is applied once, to the whole label; an empty label stays empty so
        // callers can substitute their own fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * which is 1, 2 or 3 and also becomes the permission request code. Both arguments are stored
     * first because the rationale dialog and the system permission result arrive later and read
     * them from the fields.
     */
    private void requestWriteStoragePermission(int which, int index)
    {
        pendingPermissionRequest = which;
        pendingPermissionTrack = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the permission is already granted the sound is set right away and the pending fields
        // are cleared.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // Inside this listener `which` is the dialog button id and hides the method
                // argument, which is why the request code is read back from
                // pendingPermissionRequest.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives in onRequestPermissionsResult with the
                                // request code 1, 2 or 3 stored above.
                                ActivityCompat.requestPermissions(Audio540152.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale clears the pending
                                // request, so a later settings or permission result does nothing.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        }else
        {
            // Any which other than 1, 2 or 3 sets nothing but still clears the pending fields.
            switch(which)
            {
                case 1:
                    setMediaAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setMediaAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setMediaAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    } // requestWriteStoragePermission

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter starts expandPlaylist. Callers pass 86,400,000 ms
     * (24 hours) or 0 as the maximum age.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent msg = new Intent("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.action.LOAD", null, this, Audio540152_PlaylistManager.class);
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540152_playlist.json");
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    /**
     * Called from task callbacks. It fills the trackInfo fields that onPrepareDialog reads, then
     * replaces progress dialog 3 with info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared first so the progress dialog's cancel handler and onSaveInstanceState no longer
        // see a fetch in progress.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if(handler != null)
        {
            // Dialog work is posted to the handler instead of being done in the caller's context.
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String desc;
                    // The shared StreamInfo.empty() value is compared by identity; both it and
                    // null give a title-only dialog with no stream-status text.
                    if(info != null && info != StreamInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        // A non-empty song title is placed under the item title after a blank
                        // line, using the platform line separator.
                        if(info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status picks the online text, and zero picks offline; the
                        // listener counts, peak, maximum and bitrate follow, one per line.
                        desc = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        desc += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        desc += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        desc += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        desc += getString(R.string.metadata_bitrate, info.bitrate);
                    }else
                    {
                        trackInfoTitle = item.title;
                        desc = "";
                    }

                    trackInfoShoutcast = desc;

                    // Album, artist and year are always blanked here, so onPrepareDialog hides
                    // those rows.
                    trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    } // showTrackInfo

    /**
     * Tints the shuffle indicator activeColor when shuffling and inactiveColor otherwise; the
     * shuffle drawable is set only in the sequential or default branch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            int shuffleColor = inactiveColor;
            switch(mode)
            {
                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            // Applied after the switch, so the colour chosen in whichever branch ran is the one
            // shown.
            indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    } // updateShuffleIndicator

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, updates the
     * indicator, persists the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if(playlist != null)
        {
            // The local playlist is reshuffled every time SHUFFLE is chosen, even when it was
            // already shuffling.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        AudioService service = null;
        if(audioService != null)
            service = audioService;

        Playlist service_playlist = null;
        if(service != null)
            service_playlist = service.getPlaylist();

        // The service's playlist takes the mode even when it is a different list from the one on
        // screen.
        if(service_playlist != null)
        {
            service_playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service copy already has the same order as the local list, the local
                // shuffle is not repeated; otherwise, or when there is no local list, the service
                // copy gets its own shuffle.
                if(playlist == null || !service_playlist.hasSameOrder(playlist))
                    service_playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE as the enum name; loadShuffleModePref reads it back with
        // valueOf. commit writes synchronously before returning.
        SharedPreferences p = getPrefs();
        if(p != null)
        {
            SharedPreferences.Editor ed = p.edit();
            if(ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Menu callers pass null and indicator clicks pass text, so only the indicator path shows
        // a toast.
        if(toast != null && toast.length() > 0)
            showToast(toast);
    } // setShuffleMode

    /**
     * ONE_TRACK and ALL_TRACKS count as active and OFF as inactive; ONE_TRACK also gets its own
     * drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            int repeatColor = inactiveColor;
            switch(mode)
            {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            // The last setColorFilter call made on the indicator decides its displayed tint.
            indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    } // updateRepeatIndicator

    /**
     * Service first, then the local playlist, then indicator and stored preference, so the service
     * and the screen agree even when the playlist is null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // The repeat mode is passed through the service here, while shuffle is written straight
        // into the service's playlist.
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences p = getPrefs();
        if(p != null)
        {
            SharedPreferences.Editor ed = p.edit();
            if(ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if(toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * One listener handles both buttons and tells them apart by the button id it receives; the
     * cancel listener covers back or outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing and the service is on this screen's playlist; in every other
     * case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean visible_play = true, visible_pause = false;
        if(playing && isPlayingCurrentPlaylist())
        {
            visible_play = false;
            visible_pause = true;
        }

        // Buttons are looked up lazily and kept, so this works before onCreate has cached them.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(visible_play)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(visible_pause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    } // updatePlayPauseButtons

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps that URI to. CacheSyncTask calls it from its background loop.
     */
    private boolean isCacheFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. With lastBadHtml "x", passing
     * "x" gives false and passing null gives false, so onPrepareDialog skips the network fetch for
     * both.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean result = false;
        if(html != null)
        {
            if(!html.equals(lastBadHtml))
                result = true;
        }

        return result;
    }

    /**
     * Opens the system screen where the user can let this app write system settings, with request
     * code 50. onActivityResult then goes on to requestWriteStoragePermission using the pending
     * fields stored here.
     */
    private void requestWriteSettingsPermission(int which, int index)
    {
        pendingPermissionRequest = which;
        pendingPermissionTrack = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI for this app's package opens the settings screen on this
                        // app's entry.
                        i.setData(Uri.parse("package:com.velvino.lguklaprojectoffln"));
                        startActivityForResult(i, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * A single Toast is reused and only its text replaced, so quick repeated messages do not queue
     * up behind each other.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An accentColor of -1 means derive the active colour from the toolbar theme's primary colour;
     * any other value is used as given. If no toolbar theme resolves, activeColor keeps its
     * previous value.
     */
    private void applyThemeColors(int accentColor)
    {
        if(accentColor == -1)
        {
            // Try to get a color from the toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
        }else
            activeColor = accentColor;

        // inactiveColor falls back to activeColor and is replaced by the theme's secondary colour
        // whenever a toolbar theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), activeColor);

        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView)findViewById(R.id.prev);
        if(iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.next);
        if(iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Checks in order: external storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. Only when all pass is SetRingtoneService started, with the item,
     * the playlist folder and the sound type.
     */
    private void setMediaAsSound(int position, int type)
    {
        // getSoundTypeName throws for any type other than ringtone, notification or alarm; every
        // caller here passes one of those three constants.
        if(isExternalStorageMounted())
        {
            boolean startService = false;
            AudioItem item = null;

            if(playlist != null)
            {
                // An invalid index leaves item null and produces the could-not-get-item toast.
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if(item != null)
                {
                    // Live streams cannot be set; ringtones are also refused on a device where
                    // hasTelephony is false.
                    if(item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                        startService = true;
                }else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            // startService is true only after every check passed, so item and playlist are
            // non-null here.
            if(startService)
            {
                Intent msg = new Intent(this, SetRingtoneService.class);
                msg.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM", item);
                msg.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                msg.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", type);
                startService(msg);
            }
        }else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    } // setMediaAsSound

    private void setTotalTimeText(String s)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Moves the local current index, then asks the service to play that index. Nothing is sent
     * when the adapter has no item at that position or the service has not connected.
     */
    private void playTrack(int which)
    {
        // The index is moved even when the rest of the method sends nothing, so the list can show
        // a selection that is not playing.
        if(playlist != null)
            playlist.setCurrentIndex(which);

        // The item is taken from the adapter, which needs recyclerView, set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(which) : null;
        if(item != null)
        {
            // Service calls go only through a connected audioService; before the first connection
            // nothing is played.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                // Sent through startService so the service keeps running beyond the binding;
                // TRACK_INDEX carries the chosen position.
                Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                msg.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", which);
                startService(msg);

                // Dropping the cached title view makes the next updateSeekBar refresh the title
                // from the service's now-playing text.
                trackTitleView = null;

                // audioService can be non-null while serviceBound is false after
                // onServiceDisconnected; binding again with the same intent then restores the
                // connection.
                if(!serviceBound)
                {
                    bindRequested = true;
                    bindService(msg, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }else
                {
                    updateSeekBar();
                }
            }
        }
    } // playTrack

    private void setCurrentTimeText(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            // Any other type is a programming error and throws instead of returning text.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    } // getSoundTypeName

    /**
     * Records statusText even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Starts a fresh expansion of the playlist from the track resource arrays; the manager answers
     * with PLAYLIST_EXPANDED or an ERROR broadcast, and either one stops the progress indicator
     * started at the end.
     */
    private void expandPlaylist()
    {
        Intent msg = new Intent("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540152_PlaylistManager.class);

        // The builder carries only id, source, modes and owner; setCurrentPlaylist receives it
        // before the EXPAND intent is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio540152/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio540152_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource ids must describe parallel arrays: files, titles, descriptions and
        // track types.
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540152_track_files);
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540152_track_titles);
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540152_track_descriptions);
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540152_track_types);
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540152_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why the EXPANDED handler
        // does not call savePlaylist.
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(msg);

        // Before the menu exists this only sets progressRunning, and onCreateOptionsMenu starts
        // the indicator later.
        startProgressIndicator();
    }

    /**
     * Binds the playlist to the list, restores the scroll position, then runs any pending
     * autoplay.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;

        // The first call creates the adapter and later calls swap its playlist, so list state and
        // listeners survive a reload.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540152));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the index saved by saveListPosition, which is 0 when nothing was saved.
        restoreListPosition();

        // Autoplay is attempted both here and in onServiceConnected because either the playlist or
        // the service can arrive first; each path needs the other to be present.
        if(playlist != null && audioService != null)
        {
            Playlist currentPlaylist;
            // Same rule as onServiceConnected: play only when the service is stopped, or paused on
            // another playlist.
            if(autoPlayTrack >= 0)
            {
                currentPlaylist = audioService.getPlaylist();
                boolean match = playlist.isSameAs(currentPlaylist);
                if(audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }else if(autoPlayPending)
            {
                currentPlaylist = audioService.getPlaylist();
                boolean match = playlist.isSameAs(currentPlaylist);
                if(audioService.isStopped() || (audioService.isPaused() && !match))
                    playTrack(0);
            }else
                return;

            // Reached only after one of the autoplay branches ran; the else branch returned early.
            autoPlayPending = false;
        }
    } // refreshList

    /**
     * A fixed preferences file name, unlike getPreferences(MODE_PRIVATE), which is keyed by this
     * activity class and holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.velvino.lguklaprojectoffln.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored preference first; the playlist, the service and finally OFF are consulted only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatModePref supplies OFF when the key is absent, so on a fresh install this
        // returns OFF and never falls through.
        Playlist.RepeatMode repeat_mode = loadRepeatModePref();
        if(repeat_mode == null)
        {
            if(playlist != null)
                repeat_mode = playlist.repeatMode;
            else if(audioService != null)
                repeat_mode = audioService.getRepeatMode();
            else
                repeat_mode = Playlist.RepeatMode.OFF;
        }

        return repeat_mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle_mode = loadShuffleModePref();
        if(shuffle_mode == null)
        {
            if(playlist != null)
                shuffle_mode = playlist.shuffleMode;
            else if(audioService != null)
                shuffle_mode = audioService.getShuffleMode();
            else
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle_mode;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            // The default is the OFF name, so a missing key does not reach valueOf with null.
            String repeat_mode_name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws for text that is not a constant name; the only writer here,
            // setRepeatMode, stores mode.name().
            repeat_mode = Playlist.RepeatMode.valueOf(repeat_mode_name);
        }

        return repeat_mode;
    }

    /**
     * Same pattern as loadRepeatModePref, with SEQUENTIAL as the default for a missing
     * PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String shuffle_mode_name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle_mode = Playlist.ShuffleMode.valueOf(shuffle_mode_name);
        }

        return shuffle_mode;
    }

    /**
     * Uses the per-activity preferences that saveListPosition writes.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's player state and current index; it
     * returns without writing when there is no layout manager yet.
     */
    private void saveListPosition()
    {
        int firstVisibleItem;
        if(layoutManager != null)
        {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list, and is stored as
            // 0.
            if(firstVisibleItem == -1)
                firstVisibleItem = 0;
        }else
            return;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null)
            {
                ed.putInt("listIndex", firstVisibleItem);

                // Player state and current track are written only when a playlist exists.
                if(playlist != null)
                {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * False when the service is unbound or there is no playlist; otherwise the answer comes from
     * Playlist.isSameAs.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if(audioService != null)
            if(playlist != null)
            {
                Playlist svc_playlist = audioService.getPlaylist();
                result = playlist.isSameAs(svc_playlist);
            }

        return result;
    }

    /**
     * Settings.System.canWrite exists only from API 23; older versions are treated as allowed.
     */
    private boolean canWriteSystemSettings()
    {
        boolean result;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise progressRunning becomes true
     * so onCreateOptionsMenu can start it once the item exists. Called from onCreate, it sets the
     * flag; the later menu call finds the item and clears it.
     */
    private void startProgressIndicator()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressRunning = (refreshMenuItem == null);
    }

    /**
     * Collapses the action view and clears the pending flag, so a menu rebuilt later does not
     * restart the indicator.
     */
    private void stopProgressIndicator()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Rebuilds the seek area from the service: while the service is on this playlist it shows
     * title, position, duration and controls, and otherwise resets everything to the no-track
     * state.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the seekBar field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // Seeking and position display are enabled only while the service is on this screen's
            // playlist.
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // The bar's maximum is the track duration from the service, so progress values
                    // and seekTo positions share the same units.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is refreshed only when no view is cached, there is no status, or
                    // the status is the no_track text, so an error message shown by the ERROR
                    // broadcast is not overwritten while the view is still cached.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Show current position
                    int pos = audioService.getPosition();
                    // -1 means no position yet; the bar and label are reset to zero.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Show duration
                    if((max = audioService.getDuration()) != -1)
                        setTotalTimeText(TimeFormatter.format(max));
                    else
                        setTotalTimeText("0:00");

                    // Start progress update timer if we're playing
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }else
                    seekBar.setProgress(0);

                // Seek if requested by the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    // Only user drags are acted on; progress set by code passes fromUser false and
                    // does not seek.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                // Seeks only when the service is on this playlist; the time label
                                // follows the drag either way.
                                if(isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons follow the service's playing state, filtered again by
                // isPlayingCurrentPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }else
            {
                // Without a service or with another playlist playing, the bar is disabled and all
                // text is reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // The list is redrawn so rows lose any playing or paused marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    } // updateSeekBar

    /**
     * Hands the current playlist to the manager, then asks it to save under the same file name
     * that startPlaylistLoad reads.
     */
    private void savePlaylist()
    {
        Intent msg = new Intent("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.action.SAVE", null, this, Audio540152_PlaylistManager.class);
        msg.putExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.FILENAME", "Audio540152_playlist.json");
        // The playlist is handed over before the SAVE intent goes out.
        Audio540152_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    private void startTimeBlink()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    private void stopTimeBlink()
    {
        // Stops only when the label is known, and leaves it visible so a blink stopped mid-cycle
        // cannot leave the label hidden.
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist target)
    {
        // Does nothing when the service is unbound or no target is given.
        if(audioService != null && target != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.prepare();
                // When the service already holds this very object, no index fixing is needed and
                // only the player state is copied.
                if(current != target)
                {
                    // A different playlist is left alone: the method returns before setPlaylist,
                    // so the service keeps what it is playing.
                    if(!current.isSameAs(target))
                        return;

                    int cindex = current.getCurrentIndex();
                    // Trusts the service playlist's own current index only if it points at the
                    // service's current item; otherwise the current item is searched for in the
                    // target.
                    if(cindex == -1 || !AudioItem.areSame(current.getItem(cindex), audioService.getCurrentItem()))
                    {
                        AudioItem citem = audioService.getCurrentItem();
                        if(citem != null)
                        {
                            // Searched by item first, then by URI. If the service plays item X at
                            // index 4 of its list and the target holds X at 2, the target's index
                            // becomes 2.
                            cindex = target.indexOf(citem);
                            if(cindex == -1)
                                cindex = target.indexOfUri(citem.uri);
                        } else
                            cindex = -1;
                    }

                    // A not-found result of -1 leaves the target's index unchanged.
                    if(target.isValidIndex(cindex))
                        target.setCurrentIndex(cindex);
                }

                // Copies the live playback state so the new list shows the right playing or paused
                // marker.
                target.playerState = audioService.getState();
            }

            // Reached both with the same-content playlist and when the service had none.
            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    } // syncServicePlaylist

    /**
     * Tapping a row plays it through playTrack.
     */
    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as the list's no-position value, are ignored.
        if(pos < 0)
            return;

        playTrack(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), and item
     * id carries the track position that onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the item exists, because its handler needs
                // the item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, the same test setMediaAsSound applies.
            if(ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    } // onCreateItemContextMenu

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio540152_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch(requestCode)
        {
            // The settings screen returns no verdict, so the permission is checked again here
            // directly.
            case 50:
                // Check if you've been granted permission to write system settings
                if(canWriteSystemSettings())
                {
                    // Continues to the storage-permission step only when both pending values are
                    // still set; declining the settings grant clears them instead.
                    if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                        requestWriteStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Dispatches every control button: play, pause and stop go to the service, prev and next go to
     * the service or only to the local list, and the indicators change shuffle and repeat.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                // Play is ignored before the service connects.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the local current index, or 0 without a playlist, after giving the
                    // service this playlist.
                    msg.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    msg.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                    startService(msg);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }else if(id == R.id.pause)
            {
                // Pause and stop are sent as service intents; the resulting state returns through
                // AudioServiceReceiver.
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }else if(id == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }else if(id == R.id.prev)
            {
                // isPlayingCurrentPlaylist is true only with a non-null audioService, so the
                // service reference is valid in the first branch.
                if(isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                {
                    if(playlist != null)
                    {
                        // With nothing of this list playing, only the local index moves and the
                        // list redraws to show the new selection.
                        playlist.previous();

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if(a != null)
                            a.notifyDataSetChanged();
                    }else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(id == R.id.next)
            {
                // Same split as previous: service action when it plays this list, otherwise only
                // the local index advances.
                if(isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if(a != null)
                            a.notifyDataSetChanged();
                    }else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }else if(id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                if(shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }else if(id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                switch(repeat_mode)
                {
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
            }
        }
    } // onClick

    /**
     * Decodes the context item: item id is the track position and group id is the action. Actions
     * that only build an intent leave it in msg, and one startService at the end sends it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean found = true;
        Intent msg = null;
        // An item id of -1 means the item did not come from this list's menu, so the parent class
        // handles it.
        int track = item.getItemId();
        if(track != -1)
        {
            int track_selected = track;

            track = item.getGroupId();
            switch(track)
            {
                case 1: // set as ringtone
                    // If system settings can already be written, the flow goes straight to the
                    // storage permission; otherwise the settings grant comes first and
                    // onActivityResult continues from there.
                    if(ringtoneMenuEnabled)
                    {
                        if (canWriteSystemSettings())
                            requestWriteStoragePermission(1, track_selected);
                        else
                            requestWriteSettingsPermission(1, track_selected);
                    }
                    break;

                case 4: // share
                    if(shareMenuEnabled)
                    {
                        Intent shareMsg = null;
                        AudioItem audioItem;
                        String text;
                        if(playlist != null)
                        {
                            audioItem = playlist.getItem(track_selected);
                            if(audioItem != null)
                            {
                                // Uses the same label as the share action; an empty label falls
                                // back to the app name.
                                text = buildTrackLabel(audioItem);
                                if(text.length() == 0)
                                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, stationId));
                            }else
                            {
                                text = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }else
                        {
                            text = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // A null text means an error toast was already shown and nothing is
                        // shared.
                        if(text != null)
                        {
                            shareMsg = new Intent(android.content.Intent.ACTION_SEND);
                            shareMsg.setType("text/plain");
                            shareMsg.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }

                        if(shareMsg != null)
                            startActivity(shareMsg);
                    }
                    break;

                case 2: // set as notification sound
                    if(notificationMenuEnabled)
                    {
                        if (canWriteSystemSettings())
                            requestWriteStoragePermission(2, track_selected);
                        else
                            requestWriteSettingsPermission(2, track_selected);
                    }
                    break;

                case 3: // set as alarm sound
                    if(alarmMenuEnabled)
                    {
                        // item.getItemId() is the same value as track_selected.
                        if (canWriteSystemSettings())
                            requestWriteStoragePermission(3, item.getItemId());
                        else
                            requestWriteSettingsPermission(3, item.getItemId());
                    }
                    break;

                // Groups 14 and 15 both play the selected row.
                case 14: // play
                case 15:
                {
                    playTrack(track_selected);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                // Pause is sent only when the selected row is the current track of the playlist
                // the service is playing.
                case 16: // pause
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track_selected))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

                case 17: // stop
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track_selected))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;

                // Resets the saved position: the current track is also rewound with seekTo(0),
                // while any other track only has its stored cache progress cleared, which needs a
                // bound cache service.
                case 18: // reset position
                    if(audioService != null && playlist != null)
                    {
                        boolean showToast = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track_selected))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(track_selected), 0);
                            showToast = true;
                        }else if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(track_selected), 0);
                            showToast = true;
                        }

                        // The list is redrawn only when something was actually reset.
                        if(showToast)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if(a != null)
                                a.notifyDataSetChanged();
                        }
                    }
                    break;

                // Downloads only downloadable, non-live items, directly through the bound cache
                // service or through an intent sent at the end with autoplay off.
                case 12: // download
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track_selected);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri);
                            else
                            {
                                msg = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                                msg.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(track_selected);
                        if(audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Builds a PLAY intent for this track, wraps it in a PendingIntent and gives it to
                // the cache service to fire after the download.
                case 11: // download and play
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track_selected);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the play intent and the playlist-load intent stay separate
                            // pending intents.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;

                            String uri = audioItem.uri;
                            String title = audioItem.title;

                            // Carries the track index, player type, playlist id and the manager's
                            // preference name, plus the title when non-empty.
                            Intent serviceMsg = new Intent("com.velvino.lguklaprojectoffln.audio.action.PLAY", null, this, AudioService.class);
                            serviceMsg.putExtra("com.velvino.lguklaprojectoffln.extra.TRACK_INDEX", track_selected);
                            serviceMsg.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);

                            if(p != null)
                                serviceMsg.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_ID", p.id);
                            serviceMsg.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_MANAGER_PREFIX", Audio540152_PlaylistManager.getPreferencesName());
                            if(title != null && !title.isEmpty())
                                serviceMsg.putExtra("com.velvino.lguklaprojectoffln.extra.TITLE", title);
                            // A second PendingIntent wraps the manager's load intent for this
                            // playlist file and travels inside the play intent.
                            Intent pmMsg = Audio540152_PlaylistManager.createLoadIntent(this, "Audio540152_playlist.json");
                            serviceMsg.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), pmMsg, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceMsg, 0);
                            if(pendingIntent != null)
                            {
                                // The bound service receives the request directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the pending intent starts
                                // the cache service.
                                if(audioCacheService != null)
                                    audioCacheService.requestDownload(uri, false, true, pendingIntent);
                                else
                                {
                                    Intent downloadMsg = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadMsg.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", uri);
                                    downloadMsg.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY", true);
                                    downloadMsg.putExtra("com.velvino.lguklaprojectoffln.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadMsg);
                                }

                                String eventName = getAnalyticsEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            }else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Deletes the cached copy, directly or through a DELETE intent sent at the end.
                case 19: // delete download
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track_selected);
                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                                audioCacheService.deleteCached(audioItem.uri);
                            else
                            {
                                msg = new Intent("com.velvino.lguklaprojectoffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.velvino.lguklaprojectoffln.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;

                // Only records the item and opens progress dialog 3; onPrepareDialog starts the
                // actual fetch.
                case 6: // track info
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track_selected);
                        if(audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Unknown groups return the parent's answer at once, skipping the msg dispatch
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            // Sends the intent built by pause, stop, download or delete, if any.
            if(msg != null)
                startService(msg);
        }else
            found = super.onContextItemSelected(item); // parent class might handle this

        return found;
    } // onContextItemSelected

    /**
     * Sets up views and listeners, restores dialog and menu state, then either starts a playlist
     * load, builds the playlist from resources, or waits for a load already running in the
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services are registered through this manager in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ViewStub vs;

        setToolbarTitle(R.string.Audio540152_activity_title);

        // The controls are inflated into the stub before any control button is looked up.
        vs = (ViewStub)findViewById(R.id.music_controls);
        if(vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            vs.setInflatedId(ViewStub.NO_ID);
            if(vs.inflate() == null)
                vs.setVisibility(View.GONE);
        }

        // The play and pause buttons found here are cached for updatePlayPauseButtons.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if(btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.next);
        if(btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if(btn != null)
            btn.setOnClickListener(this);

        // The recycler must exist in the layout; refreshList and updateSeekBar use it without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restartShowing = false;

        // Only the first creation looks up the app name id.
        if(stationId == -1)
            stationId = AppDefaults.getAppNameId(this);

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Was a 'get info' call outstanding?
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress marks the track info as to be restarted, which also
            // changes the load age below.
            restartShowing |= (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the saved text puts back an error or now-playing title before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            // Restored so a progress indicator that was running resumes once the menu is rebuilt.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // Intent extras are read only on first creation, so recreation does not replay autoplay.
        if(i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Autoplay without a track index is off on every creation; only the launch intent's
        // AutoPlayTrack can request playback.
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if(!Audio540152_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists come from the manager; the others are built synchronously from
            // the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540152_track_types, R.array.Audio540152_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Normally accepts a saved playlist up to 24 hours old; when the info dialog is
                // showing or a fetch is being restored it passes 0 instead.
                startPlaylistLoad(!showingTrackInfo && !restartShowing ? 86400000L : 0L);
            }else
            {
                // Built synchronously, so refreshList can bind the list and run autoplay straight
                // away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio540152/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio540152_track_files,
                        R.array.Audio540152_track_titles, R.array.Audio540152_track_descriptions,
                        R.array.Audio540152_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }else
        {
            // Offer a refresh action if the playlist is expandable
            if(savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio540152_track_types, R.array.Audio540152_track_files);

            // On first creation the else branch recomputes the refresh flags; a running expansion
            // gets its progress indicator, deferred until the menu exists.
            if(Audio540152_PlaylistManager.isExpanding(this))
                startProgressIndicator();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    } // onCreate

    /**
     * Managed dialogs: 3 is the indeterminate track-info progress, 2 is the info view.
     * onPrepareDialog fills or starts them on every show, and removeDialog makes the next
     * showDialog create them again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a task runs stops it, forgets the pending item and
                        // removes the dialog so the next request builds a fresh one.
                        if(trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so saved state does not reopen the
                        // dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    } // onCreateDialog

    /**
     * Share becomes a toolbar action; refresh stays only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else
            menu.removeItem(R.id.share);

        // Finding the refresh item here is what lets startProgressIndicator expand it.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Restarts an indicator that was requested before this menu existed.
            if(progressRunning)
                startProgressIndicator(); // re-enable progress indicator if playlist is expanding
        }else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and drops the service reference so the progress loop and callbacks
     * find nothing to update.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions; the parent class sees any item for which found ends up false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean found = true;
        switch(item.getItemId())
        {
            // The current-track item only shows a toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before the list is replaced by the new expansion.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    found = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    found = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    found = false;
                break;

            // The shuffle items set the mode but leave found false, so the parent class also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                found = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                found = false;
                break;

            // Builds the share text from what the service is playing, or else from the local
            // current item, falling back to the app name.
            case R.id.share:
            {
                String text = "";
                AudioItem itemToShare;
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared; a service with title "Song"
                    // playing remote URI "u" gives the listening_to text for "Song" followed by "
                    // u".
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    itemToShare = audioService.getCurrentItem();
                    if(itemToShare != null && itemToShare.isRemote())
                    {
                        if(text.length() > 0)
                            text += " ";
                        text += itemToShare.uri;
                    }
                }else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a playing service the local current item is described by
                    // buildTrackLabel.
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                // An empty text at this point becomes the listening_to text with the app name.
                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, stationId));

                Intent msg = new Intent(android.content.Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(msg);
                break;
            }

            case R.id.stop:

                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            default:
                found = false;
                break;
        }

        return found || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition(); // save the user's scroll position

        // Cleared on every pause.
        retainingInstance = false;
    } // onPause

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the info fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            // Each row (artist, album, year, stream status, description) shows its heading,
            // divider and text only when the field is non-empty, and hides all three otherwise.
            case 2:
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(tv != null)
                    {
                        // An empty title shows the no-title text instead of a blank line.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(header != null)
                            header.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    }else
                    {
                        if(header != null)
                            header.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts one fetch for the pending item; every path ends in showTrackInfo or a posted
            // removeDialog(3), so the progress dialog does not stay up.
            case 3:
            {
                final AudioItem item = pendingTrackInfoItem;
                if(item != null)
                {
                    // Live streams fetch a status page; other items are read as an asset or remote
                    // file.
                    if(item.type.isLiveStream())
                    {
                        // A stream whose last status fetch failed is not fetched again; it gets
                        // the empty info straight away.
                        if(isNewBadHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;

                            // pendingItem is cleared after the first result, so the dialog opens
                            // once per fetch.
                            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                            {
                                private AudioItem pendingItem = item;

                                @Override
                                public void onResult(StreamInfo info)
                                {
                                    // Clearing `pendingItem` makes any later callback a no-op.
                                    if(pendingItem != null)
                                    {
                                        showTrackInfo(pendingItem, info); // this will remove the progress dialog
                                        pendingItem = null;
                                    }
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only codes -3 and -1 (not a status page) keep the URI in lastBadHtml.
                                    if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
                                        lastBadHtml = url;
                                }
                            };

                            // Stored as trackInfoLoader so cancelling the progress dialog can
                            // cancel it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        }else
                            showTrackInfo(item, StreamInfo.empty()); // this will remove the progress dialog
                    }else
                    {
                        pendingTrackInfoItem = item;

                        // Whatever info arrives, the dialog is built from the item's own title and
                        // description with empty stream info.
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            private AudioItem pendingItem = item;

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                if(pendingItem != null)
                                {
                                    showTrackInfo(pendingItem, StreamInfo.empty()); // this will remove the progress dialog
                                    pendingItem = null;
                                }
                            }
                        };

                        // Assets are opened as file descriptors on the UI thread and read by the
                        // task.
                        if(item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoLoader = task;

                            try
                            {
                                // The playlist folder prefixes the asset path: folder "audio" and
                                // URI "a.mp3" open "audio/a.mp3".
                                String path = item.uri;
                                String playlistPath = (playlist != null) ? playlist.folder : null;
                                if(playlistPath != null && !"".equals(playlistPath))
                                    path = playlistPath + "/" + path;

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }catch(IOException e)
                            {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }else
                        {
                            // Non-asset items are fetched by URI.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }else // no pending item to track
                {
                    // With nothing pending, the progress dialog is removed through the handler.
                    if(handler != null)
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                break;
            }
        }
    } // onPrepareDialog

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu sub;

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            sub = item.getSubMenu();
            if(sub != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int sub_id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(sub_id);
                if(item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            sub = item.getSubMenu();
            if(sub != null)
            {
                // Starts at OFF so a mode missing from the switch still checks an entry.
                int sub_id = R.id.repeat_mode_off;
                switch(getRepeatMode())
                {
                    case OFF:
                        sub_id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        sub_id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        sub_id = R.id.repeat_mode_all;
                        break;
                }

                item = sub.findItem(sub_id);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the which values from requestWriteStoragePermission; a grant sets the
     * stored track as that sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Denial or an empty result array sets nothing.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    } // onRequestPermissionsResult

    /**
     * When coming back to an expandable playlist, the manager's status decides what to do:
     * EXPANDED expands again, SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check the status of a previously started playlist expansion
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio540152_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    } // onRestart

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
     * Marks that the instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here must match the key read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved, and onCreate restarts it when it finds one.
        if(pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read from the dialog only while it is showing; otherwise the
        // last stored value is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    } // onSaveInstanceState

    /**
     * Binds both services and registers the three local receivers, then draws the seek area for
     * whatever the service holds.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The cache service keeps the download state of the tracks; it gets this screen's cache files.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);


        Intent msg;
        // The type is read here, but the intents below pass 0 as the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE; the connection callback finishes the
        // setup.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            msg = new Intent("com.velvino.lguklaprojectoffln.audio.action.START", null, this, AudioService.class);
            msg.putExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
            bindService(msg, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if(audioServiceReceiver == null)
        {
            // Receives playback state, now-playing text, position, track change and error
            // broadcasts from the audio service.
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvino.lguklaprojectoffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Receives the result broadcasts of SetRingtoneService.
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Receives load, not-loaded, saved, expanded and error broadcasts from this screen's
        // playlist manager.
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Until the service connects this shows the no-track state; onServiceConnected calls it
        // again.
        updateSeekBar();
    } // onStart

    /**
     * Undoes onStart: unbinds both services, unregisters the receivers, cancels the cache task and
     * stops indicators.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // cacheBound is cleared so the next onStart binds again.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }


        // An expandable playlist is saved unless the manager is already saving or expanding.
        if(playlistExpandable && !Audio540152_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind request was made, then clears both flags so onStart binds
        // afresh.
        if(serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver field is nulled after unregistering, so onStart's null checks register it
        // again.
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped because they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The refresh indicator and the paused-time blink stop while the screen is not visible.
        stopProgressIndicator();
        stopTimeBlink();
    } // onStop

    /**
     * A swatch of -1 leaves the controls background alone; the title text colour is still passed
     * on, and -1 there makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor)
    {
        if(swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if(ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        // Passing the swatch's title colour as the accent ties the control tints to the toolbar
        // colours.
        applyThemeColors(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Supplies the layout used by the base activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background pass that reconciles each track's cache record with the files on disk and with
     * the service's playback state, reading its owner's fields from the worker thread. It returns
     * whether any record changed, and onPostExecute redraws the list if so.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read.
         */
        Audio540152 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheDataChanged = false;
            // Without both a playlist and a cache service the pass changes nothing and returns
            // false.
            if(owner.playlist != null && owner.audioCacheService != null)
            {
                // Cached files count as present only when canUseCache allows it; otherwise
                // complete records are demoted below.
                boolean showDownloadedTracks = NetworkState.canUseCache();
                boolean allowCellularDownloads = NetworkState.canDownload();

                if(owner.audioService != null)
                {
                    // currentPlaylist tells whether the service is playing this activity's list.
                    boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no row
                    // matches the current track.
                    AudioItem currentTrack = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop also ends early once the task is cancelled.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrackMatches = item.matches(currentTrack);
                            // Items without a cache record skip straight to the current-track
                            // update.
                            if(owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A complete record whose file is missing, or not usable on this
                                // network, is marked incomplete.
                                if(cacheItem.complete)
                                {
                                    boolean cacheFileExists = showDownloadedTracks && owner.isCacheFileAvailable(uri);
                                    if(!cacheFileExists)
                                    {
                                        owner.audioCacheService.setItemComplete(uri, false);
                                        cacheDataChanged = true;
                                    }
                                }else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but incomplete record becomes complete when the
                                    // file exists, and is reset to NONE otherwise.
                                    boolean cacheFileExists = showDownloadedTracks && owner.isCacheFileAvailable(uri);
                                    if(cacheFileExists)
                                        owner.audioCacheService.setItemComplete(uri, true);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    cacheDataChanged = true;
                                }

                                // cacheState comes from the CacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when canDownload allows it, but
                                // only if they are downloadable and not live.
                                if(allowCellularDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.downloadFile(item.uri);
                                }else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record marked playing or streaming for a track that is not
                                    // the service's current one is set to STOPPED.
                                    boolean inactive = !currentPlaylist || !currentTrackMatches;
                                    if(inactive)
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        cacheDataChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live state; a stopped service writes nothing for it.
                            if(currentPlaylist && currentTrackMatches)
                            {
                                // If the current item 'matches' an item in the playlist, let's update
                                // the cache state associated with it so other parts of the UI won't get confused.

                                CacheItem.CacheState cacheState;
                                if(owner.audioService.isPlaying())
                                    cacheState = (owner.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                else if(owner.audioService.isPaused())
                                    cacheState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                owner.audioCacheService.setItemState(uri, cacheState);
                                cacheDataChanged = true;
                            }
                        }
                    }
                }else
                {
                    // With no audio service only the file-completeness reconciliation runs;
                    // playback states are left as they are.
                    int count = owner.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Completeness rules match the branch above: file present keeps
                                // the record complete; otherwise it is marked incomplete.
                                if(cacheItem.complete)
                                {
                                    if(showDownloadedTracks && owner.isCacheFileAvailable(uri))
                                        continue;

                                    owner.audioCacheService.setItemComplete(uri, false);
                                }else
                                {
                                    // Records that are neither complete nor DOWNLOADED are skipped
                                    // without counting as a change.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if(showDownloadedTracks && owner.isCacheFileAvailable(uri))
                                        owner.audioCacheService.setItemComplete(uri, true);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheDataChanged = true;
                            }
                        }
                    }
                }
            }else if(owner.playlist != null)
            {
                AudioCacheService ac = owner.audioCacheService;
            }

            // Boxed to a Boolean, which onPostExecute unboxes.
            return cacheDataChanged;
        } // doInBackground

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            boolean cacheDataChanged = (Boolean)obj;
            if(!isCancelled() && cacheDataChanged && owner.recyclerView != null)
            {
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
            }
        } // onPostExecute
    } // CacheSyncTask

    /**
     * Applies audio service broadcasts to the title, seek bar, buttons and time blink.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if(!isPlayingCurrentPlaylist())
                return;

            if("com.velvino.lguklaprojectoffln.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button and resets position to
                    // 0:00 before playback begins.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused keeps the position and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    // Stopped resets position and buttons; the seek bar is looked up again because
                    // onStop may have cleared it.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stop clears a real title to empty but keeps the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so row markers follow playback.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null)
                    a.notifyDataSetChanged();
            }else if("com.velvino.lguklaprojectoffln.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0, so a broadcast without it rewinds the display.
                if(seekBar != null)
                {
                    int pos = intent.getIntExtra("com.velvino.lguklaprojectoffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }else if("com.velvino.lguklaprojectoffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title;
                title = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text; while stopped a real title is blanked
                // unless the status already shows no_track.
                if(title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if(audioService != null)
                {
                    if(audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                }

                setTrackTitle(title);
            }else if("com.velvino.lguklaprojectoffln.broadcast.TRACK_CHANGED".equals(action))
            {

            }else if("com.velvino.lguklaprojectoffln.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title, and updateSeekBar keeps it while the title
                // view stays cached.
                String msg = intent.getStringExtra("com.velvino.lguklaprojectoffln.extra.ERROR_MESSAGE");
                if(msg != null)
                    setTrackTitle(msg);
            }
        } // onReceive
    } // AudioServiceReceiver

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }else if("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the screen's
     * playlist, NOT_LOADED starts an expansion, and an expansion error stops the progress
     * indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one matching the old list, so the new list is forced onto the
                // service below.
                boolean playlistNeedsSync = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;

                // Modes are read before the swap so the stored choices carry over to the new
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through its static current playlist;
                // null leaves the screen unchanged.
                Playlist newPlaylist = Audio540152_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the current track into the new list when its contents match the
                    // service's; a different list is left out of the service unless
                    // playlistNeedsSync forces it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again through the manager.
                    savePlaylist();

                    // playlistNeedsSync is true only with a non-null audioService, so the calls
                    // below are made on a connected service.
                    if(playlistNeedsSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            }else if("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as PLAYLIST_LOADED but without saving, since the expansion was
                // asked to save itself, and without a seek-bar refresh.
                boolean playlistNeedsSync = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio540152_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playlistNeedsSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expansion is finished, so the refresh indicator stops even when no playlist
                // was delivered.
                stopProgressIndicator();
            }else if("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }else if("com.velvino.lguklaprojectoffln.Audio540152.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant.
                String status = intent.getStringExtra("com.velvino.lguklaprojectoffln.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING has an action; other error statuses leave the screen
                    // unchanged.
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                    }
                }
            }
        }
    }
}
